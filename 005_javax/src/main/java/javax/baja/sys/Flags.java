package javax.baja.sys;

import java.util.HashMap;

import javax.baja.util.IntHashMap;
import javax.baja.sync.Transaction;
import javax.baja.util.Lexicon;

/**
 * Flags specifies the set of valid flags (modifier bits) that can be
 * associated with a Slot.
 *
 */
public final class Flags
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int READONLY = 0x0001;
  public static final int TRANSIENT = 0x0002;
  public static final int HIDDEN = 0x0004;
  public static final int SUMMARY = 0x0008;
  public static final int ASYNC = 0x0010;
  public static final int NO_RUN = 0x0020;

  public static final int DEFAULT_ON_CLONE = 0x0040;
  public static final int CONFIRM_REQUIRED = 0x0080;
  public static final int OPERATOR = 0x0100;
  public static final int EXECUTE_ON_CHANGE = 0x0200;
  public static final int FAN_IN = 0x0400;
  public static final int NO_AUDIT = 0x0800;
  public static final int COMPOSITE = 0x1000;
  public static final int REMOVE_ON_CLONE = 0x2000;
  public static final int METADATA = 0x4000;
  public static final int LINK_TARGET = 0x8000;

  /**
   * This is the first bit above the low sixteen, leaving room up to bit 27 before the user-defined
   * range.
   */
  public static final int NON_CRITICAL = 0x10000;

  public static final int USER_DEFINED_1 = 0x10000000;
  public static final int USER_DEFINED_2 = 0x20000000;
  public static final int USER_DEFINED_3 = 0x40000000;    
  /**
   * This is the sign bit, so the constant is negative as an int, but masking with it still works.
   */
  public static final int USER_DEFINED_4 = 0x80000000;

//////////////////////////////////////////////////////////////////////////
// Flag
//////////////////////////////////////////////////////////////////////////

// When adding a new flag update FLAGS

  /**
   * Flag contains the name of one flag and associated
   * mask bits.
   */
  static public class Flag
  {
    public int getMask() { return mask; }
    public char getSymbol() { return symbol; }
    public String getName() { return name; }
    public String getDisplayName(Context cx)
    {
      // The lexicon key is "flag." plus the flag name, so every entry in FLAGS needs a matching
      // baja lexicon key.
      return Lexicon.make(Sys.getBajaModule(), cx).getText(lexKey);
    }
    public String toString() { return name; }
    Flag(int mask, char symbol, String name)
    {
      this.mask  = mask;
      this.symbol = symbol;
      this.name  = name;
      StringBuffer b = new StringBuffer(100);
      b.append("flag.").append(name);
      this.lexKey = b.toString();
    }
    int mask;
    String name;
    char symbol;
    String lexKey;
  }

//////////////////////////////////////////////////////////////////////////
// Flag Accessors
//////////////////////////////////////////////////////////////////////////

  /**
   * Return the list of flags in no particular order.
   */
  public static final Flag[] getFlags()
  {
    // WARNING: return a copy to prevent
    // caller from somehow changing my master list
    return FLAGS.clone();
  }

  /**
   * Return the Flag corresponding to the specified flag
   * bit, or null if it is not one single flag.
   */
  public static final Flag getByBit(int bit)
  {
    // Only exact single masks are keys, so combined bits or unused bits return null.
    return (Flag)byBit.get(bit);
  }

  /**
   * Return the Flag corresponding to the specified flag
   * name, or null if no such name.
   */
  public static final Flag getByName(String name)
  {
    return (Flag)byName.get(name);
  }

  /**
   * Return the Flag corresponding to the specified flag
   * symbol, or null if no such symbol.
   */
  public static final Flag getBySymbol(char c)
  {
    // Symbols at or above 128 would fall outside the bySymbol table, so they map to null and are
    // not indexed.
    if (c < 128)
      return bySymbol[c];
    else
      return null;
  }

////////////////////////////////////////////////////////////////
// Is Accessors
////////////////////////////////////////////////////////////////

  /**
   * See if a complex's given slot is transient
   */
  public static final boolean isTransient(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & TRANSIENT)!=0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot is readonly
   */
  public static final boolean isReadonly(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & READONLY)!=0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot is hidden
   */
  public static final boolean isHidden(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & HIDDEN)!=0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot is in summary
   */
  public static final boolean isSummary(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & SUMMARY) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot is has an async flag
   */
  public static final boolean isAsync(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & ASYNC) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot is has a No Run flag
   */
  public static final boolean isNoRun(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & NO_RUN) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot has a default on clone flag
   */
  public static final boolean isDefaultOnClone(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & DEFAULT_ON_CLONE) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot has a confirm required flag
   */
  public static final boolean isConfirmRequired(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & CONFIRM_REQUIRED) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot is operator
   */
  public static final boolean isOperator(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & OPERATOR) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot is admin
   */
  public static final boolean isAdmin(BComplex complex, Slot slot)
  {
    boolean result = false;
    // Admin is the inverse of operator, so a slot with no flags counts as admin.
    if ((complex.getFlags(slot) & OPERATOR) == 0)
      result = true;
    return result;
  }

  /**
   * See if a complex's given slot has execute on change flag
   */
  public static final boolean isExecuteOnChange(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & EXECUTE_ON_CHANGE) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot is fan-in
   */
  public static final boolean isFanIn(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & FAN_IN) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot has no auditing
   */
  public static final boolean isNoAudit(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & NO_AUDIT) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot has a composite flag
   */
  public static final boolean isComposite(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & COMPOSITE) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot has a remove on clone flag
   */
  public static final boolean isRemoveOnClone(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & REMOVE_ON_CLONE) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot has a metadata flag
   */
  public static final boolean isMetadata(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & METADATA) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot has a link target flag
   */
  public static final boolean isLinkTarget(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & LINK_TARGET) != 0)
       result = true;
    return result;
  }

  /**
   * See if a complex's given slot has a non-critical flag
   */
  public static final boolean isNonCritical(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & NON_CRITICAL) != 0)
      result = true;
    return result;
  }

  /**
   * See if a complex's given slot is user defined 1
   *
   */
  public static final boolean isUserDefined1(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & USER_DEFINED_1) != 0)
      result = true;
    return result;
  }

  /**
   * See if a complex's given slot is user defined 2
   *
   */
  public static final boolean isUserDefined2(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & USER_DEFINED_2) != 0)
      result = true;
    return result;
  }

  /**
   * See if a complex's given slot is user defined 3
   *
   */
  public static final boolean isUserDefined3(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & USER_DEFINED_3) != 0)
      result = true;
    return result;
  }

  /**
   * See if a complex's given slot is user defined 4
   *
   */
  public static final boolean isUserDefined4(BComplex complex, Slot slot)
  {
    boolean result = false;
    if ((complex.getFlags(slot) & USER_DEFINED_4) != 0)
      result = true;
    return result;
  }
////////////////////////////////////////////////////////////////
// Set Accessors
////////////////////////////////////////////////////////////////

  /**
   * Set all of a component's modifiable properties readonly
   *
   */
  public static final void setAllReadonly(BComponent c, boolean flag, Context cx)
  {
    // All flag changes share one transaction context, so they are committed together by
    // Transaction.end below.
    Context tcx = Transaction.start(c, cx);
    Property[] pa = c.getPropertiesArray();
    for (int i=0; i<pa.length; i++)
    {
      Property p = pa[i];
      // Child components are skipped, so their flags keep whatever readonly state they already
      // have.
      if (c.get(p) instanceof BComponent)
        continue;

      int oldFlags = c.getFlags(p);
      if (flag == true)
      {
        // Only slots that are not readonly yet get written, which avoids redundant flag changes.
        if ((oldFlags & READONLY) == 0)
          c.setFlags(p, oldFlags | READONLY, tcx);
      }
      else
      {
        // A frozen slot whose default flags include READONLY keeps it, so clearing never removes a
        // readonly flag that comes from the slot's definition.
        if ((oldFlags & READONLY) != 0 && (p.isDynamic() || (p.getDefaultFlags() & READONLY) == 0))
          c.setFlags(p,(oldFlags & ~READONLY), tcx);
      }
    }
    // Any failure on commit is wrapped as an unchecked BajaRuntimeException, so callers need no
    // checked handling.
    try { Transaction.end(c, tcx); }
    catch(Exception e) { throw new BajaRuntimeException("setAllReadonly failed", e); }
  }

////////////////////////////////////////////////////////////////
// Encode/Decode Accessors
////////////////////////////////////////////////////////////////

  /**
   * Encode the flags mask into a string.
   */
  public static final String encodeToString(int mask)
  {
    // The output follows FLAGS order, not bit order. For example, READONLY|HIDDEN|OPERATOR encodes
    // as "rho".
    StringBuffer buf = new StringBuffer(32);

    for(int i=0; i<FLAGS.length; i++)
    {
      Flag bit = FLAGS[i];
      // Bits with no entry in FLAGS are silently dropped, so decoding cannot restore them.
      if( 0!=(bit.mask & mask) )
        buf.append(bit.symbol);
    }

    return buf.toString();
  }

  /**
   * Decode the string produced by encodeToString.
   */
  public static final int decodeFromString(String str)
  {
    int mask = 0;
    for(int i=0; i<str.length(); i++)
    {
      // Unknown characters are ignored rather than rejected, and an empty string decodes to 0.
      Flag bit = getBySymbol(str.charAt(i));
      if( bit != null )
        mask |= bit.mask;
    }
    return mask;
  }

  /**
   * Encode in pretty, comma separated string.
   */
  public static final String toDisplayString(int mask, Context cx)
  {
    // A zero mask yields the localized "flag.none" text instead of an empty string.
    if (mask == 0) return Lexicon.make(Sys.getBajaModule(), cx).getText("flag.none");

    StringBuffer sb = new StringBuffer();
    for(int i=0; i<FLAGS.length; ++i)
    {
      Flag d = FLAGS[i];
      if ((d.mask & mask) != 0)
      {
        // The separator is ", " between names, with none before the first or after the last.
        if (sb.length() > 0) sb.append(',').append(' ');
        sb.append(d.getDisplayName(cx));
      }
    }
    return sb.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Internal static structures
//////////////////////////////////////////////////////////////////////////

  // Array of all flags
  private static final Flag[] FLAGS =
    new Flag[]
    {
      new Flag(READONLY, 'r', "readonly"),
      new Flag(TRANSIENT, 't', "transient"),
      new Flag(HIDDEN, 'h', "hidden"),
      new Flag(SUMMARY, 's', "summary"),
      new Flag(ASYNC,'a',"async"),
      new Flag(NO_RUN,'n',"noRun"),
      new Flag(DEFAULT_ON_CLONE,'d',"defaultOnClone"),
      new Flag(CONFIRM_REQUIRED,'c',"confirmRequired"),
      new Flag(OPERATOR, 'o', "operator"),
      new Flag(EXECUTE_ON_CHANGE,'x',"executeOnChange"),
      new Flag(FAN_IN, 'f', "fanIn"),
      new Flag(NO_AUDIT,'A',"noAudit"),
      new Flag(COMPOSITE, 'p', "composite"),
      new Flag(REMOVE_ON_CLONE,'R',"removeOnClone"),
      new Flag(METADATA,'m',"metadata"),
      new Flag(NON_CRITICAL,'N',"nonCritical"),
      new Flag(LINK_TARGET,'L',"linkTarget"),
      new Flag(USER_DEFINED_1,'1',"userDefined1"),
      new Flag(USER_DEFINED_2,'2',"userDefined2"),
      new Flag(USER_DEFINED_3,'3',"userDefined3"),
      new Flag(USER_DEFINED_4,'4',"userDefined4"),

    };

  // Lookup tables by bit, name and symbol
  private static final IntHashMap byBit = new IntHashMap();
  private static final HashMap byName = new HashMap();
  private static final Flag[] bySymbol = new Flag[128];

  // Static initializer
  static {
    // Each mask, name and symbol must be unique, because a later entry would overwrite an earlier
    // one in these tables. Each symbol must also be below 128 to fit bySymbol.
    for(int i=0; i<FLAGS.length; i++) {
      Flag bit = FLAGS[i];
      byBit.put(bit.mask, bit);
      byName.put(bit.name, bit);
      bySymbol[bit.symbol] = bit;
    }
  }

}

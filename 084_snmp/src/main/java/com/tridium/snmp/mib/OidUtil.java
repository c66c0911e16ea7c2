/*
 * Turns a parsed Mibble MIB into a tree of OidElement nodes whose leaves are OidEntry objects
 * carrying name, status, syntax, access, description and value constraints. The public entry point
 * gathers every value symbol and walks each one and its children recursively, classifying object
 * types and notifications. It then makes a separate pass for SNMPv1 trap types. Each leaf is
 * attached by walking its OID's arcs from one shared root and creating any missing intermediate
 * nodes, so every call feeds the same tree, and entries get their range, size and enum constraints
 * right after they are created.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.enums.BSnmpAccessEnum;
import com.tridium.snmp.enums.BSnmpMipEntryTypeEnum;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BEnumRange;
import javax.baja.nre.util.Array;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpNotificationType;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.snmp.SnmpTrapType;
import net.percederberg.mibble.snmp.SnmpType;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.NumberValue;
import net.percederberg.mibble.value.ObjectIdentifierValue;

public class OidUtil
  implements MibConst
{
  /**
   * Builds a fresh tree on each call. The root carries id 1, and the first arc of each OID is
   * looked up as its child, so "1.3.6" lands under root, then 1, then 3. Traps are added only
   * after the recursive object pass has finished.
   */
  public static OidElement createOidEntries(Mib mib, BSnmpNetwork snmp)
  {
    OidElement root = new OidElement(1);
    Object[] allSymboles = mib.getAllSymbols().toArray();
    Array mibValArray = new Array(MibValueSymbol.class);

    for(int i = 0; i < allSymboles.length; i++)
    {
      if (allSymboles[i] instanceof MibValueSymbol)
        mibValArray.add((MibValueSymbol)allSymboles[i]);
    }
    createOidEntries((MibValueSymbol[])mibValArray.trim(), root, snmp, false);
    createTrapTypes(mib, root, snmp);
    return root;
  }

  /**
   * The recursion passes one flag down a single level: children of a SEQUENCE-syntax row entry are
   * tagged as sequence elements. The tag stops at their own children, because childrenInSequence
   * is set only in the SequenceType branch. Symbols that are neither object nor notification types
   * get no entry, but their children are still visited. Null arrays and null elements are skipped.
   */
  public static void createOidEntries(MibValueSymbol[] symbol, OidElement root, BSnmpNetwork snmp, boolean isChildOfSequence)
  {
    if (symbol == null)
      return;
    for (int i = 0; i < symbol.length; i++)
    {
      if (symbol[i] == null)
        continue;
      MibType mt = symbol[i].getType();
      // children of a sequence entry are marked as sequence elements
      boolean childrenInSequence = false;
      if (mt instanceof SnmpObjectType)
      {
        SnmpObjectType sot = (SnmpObjectType)mt;
        MibType syntax = sot.getSyntax();
        BSnmpMipEntryTypeEnum bsmete = BSnmpMipEntryTypeEnum.nonsequence;
        // The sequence-element flag is checked before the syntax, so a column is never
        // reclassified as a table or row even if its own syntax is a sequence.
        if (isChildOfSequence)
          bsmete = BSnmpMipEntryTypeEnum.sequenceElement;
        else if (syntax instanceof SequenceOfType)
          bsmete = BSnmpMipEntryTypeEnum.sequence;
        else if (syntax instanceof SequenceType)
        {
          bsmete = BSnmpMipEntryTypeEnum.sequenceEntry;
          childrenInSequence = true;
        }
        createOidEntry(symbol[i], sot, bsmete, root, snmp);
      }
      else if (mt instanceof SnmpNotificationType)
        createOidEntry(symbol[i], (SnmpType)mt, BSnmpMipEntryTypeEnum.notification, root, snmp);
      createOidEntries(symbol[i].getChildren(), root, snmp, childrenInSequence);
    }
  }

  /**
   * Scans only top-level symbols, with no descent into children. Each SnmpTrapType becomes a leaf
   * tagged as a trap.
   */
  private static void createTrapTypes(Mib mib, OidElement root, BSnmpNetwork snmp)
  {
    Object[] allSymboles = mib.getAllSymbols().toArray();
    for (int i = 0; i < allSymboles.length;  i++)
    {
      if (allSymboles[i] instanceof MibValueSymbol)
      {
        MibValueSymbol mvs = (MibValueSymbol)allSymboles[i];
        if (mvs.getType() instanceof SnmpTrapType)
          createOidEntry(mvs, (SnmpType)mvs.getType(), BSnmpMipEntryTypeEnum.trap, root, snmp);
      }
    }
  }

  /**
   * Fields that are never set keep placeholders: a single space for status, syntax and
   * description, notAccessible for access and null for the variable type. Symbols of any other
   * SnmpType return without adding anything.
   */
  private static void createOidEntry(MibValueSymbol Object, SnmpType sot, BSnmpMipEntryTypeEnum bsmete, OidElement root, BSnmpNetwork snmp)
  {
    String oid = Object.getValue().toString();

    String name = Object.getName();
    String status = " ";
    String syntax = " ";
    String description = " ";
    BSnmpAccessEnum access = BSnmpAccessEnum.notAccessible;
    BSnmpVariableTypeEnum bvte = null;

    if (sot instanceof SnmpObjectType)
    {
      SnmpObjectType obj = (SnmpObjectType)sot;
      SnmpStatus sStatus = obj.getStatus();
      if (sStatus != null)
      {
        status = sStatus.toString();
      }
      syntax = getSyntax(obj.getSyntax());
      description = sot.getDescription();
      access = getAccess(obj.getAccess());
      MibTypeTag tag = obj.getSyntax().getTag();
      if (tag != null)
      {
        // A tag with no matching variable type leaves bvte null; any throwable from the lookup is
        // dropped, so one unmapped syntax does not abort the whole tree build.
        try
        {
          bvte = BSnmpVariableTypeEnum.getVariableTypeFromTag(tag);
        }
        catch (Throwable t) {}
      }
    }
    else if (sot instanceof SnmpNotificationType)
    {
      SnmpNotificationType ntt = (SnmpNotificationType)sot;
      SnmpStatus sStatus = ntt.getStatus();
      if (sStatus != null)
      {
        status = sStatus.toString();
      }
      syntax = "notification-type";
      description = getNotificationDesc(Object, ntt);
    }
    else if (sot instanceof SnmpTrapType)
    {
      SnmpTrapType ntt = (SnmpTrapType)sot;
      description = getTrapDesc(Object, ntt);
      // A trap's value is only its specific number, so its OID is formed under the enterprise OID:
      // enterprise E with value 3 gives "E.3".
      oid = ntt.getEnterprise().toString() + "." + oid;
      syntax = "trap-type";
    }
    else
      return;


    MibIISystem mibSys = new MibIISystem(snmp);
    // Scalar objects are addressed by their single instance, so "1.3.6.1.2.1.1.5" becomes
    // "1.3.6.1.2.1.1.5.0" and the index below becomes 0.
    if (Object.isScalar())
      oid = oid + ".0";
    long[] oidArray = SnmpUtil.getLongArray(oid);
    // The index is the last arc of the final OID; for a table or column node this is its own
    // sub-identifier.
    long index = oidArray[oidArray.length -1];

    OidEntry obj = new OidEntry(oid, 1, name,
                                status, description,
                                mibSys, index, access, syntax,
                                bsmete, bvte);

    if (sot instanceof SnmpObjectType)
    {
      getConstraints(((SnmpObjectType)sot).getSyntax(), obj);
    }

    OidElement entry = root;
    // Every arc except the last names an intermediate node, reused when present and created
    // otherwise; the last arc is represented by the OidEntry itself. For "1.3.6" the loop visits 1
    // and then 3 under root, and the entry is added beneath 3.
    for (int i = 0; i < oidArray.length - 1; i++)
    {
      OidElement temp = entry.getChild(oidArray[i]);
      if (temp == null)
      {
        temp = new OidElement(oidArray[i]);
        entry.addChild(temp);
      }
      entry = temp;
    }
    entry.addChild(obj);
  }

  /**
   * Any unmatched value, including null, falls back to notAccessible, the same result as an
   * explicit not-accessible.
   */
  public static BSnmpAccessEnum getAccess(SnmpAccess sa)
  {
    if (sa == SnmpAccess.READ_ONLY)
      return BSnmpAccessEnum.readOnly;
    if (sa == SnmpAccess.READ_WRITE)
      return BSnmpAccessEnum.readWrite;
    if (sa == SnmpAccess.NOT_ACCESSIBLE)
      return BSnmpAccessEnum.notAccessible;
    if (sa == SnmpAccess.WRITE_ONLY)
      return BSnmpAccessEnum.writeOnly;
    if (sa == SnmpAccess.READ_CREATE)
      return BSnmpAccessEnum.readCreate;
    return BSnmpAccessEnum.notAccessible;
  }

  /**
   * A primitive syntax reports its own type name; any other syntax reports the name of the symbol
   * it references.
   */
  private static String getSyntax(MibType type)
  {
    if (type.isPrimitive())
      return type.getName();
    else
    {
      return type.getReferenceSymbol().getName();
    }
  }

  /**
   * Produces "GENERIC=6; SPECIFIC=n; OBJECTS=a,b; DESCRIPTION=...; REFERENCE=...". GENERIC is
   * fixed at 6, SPECIFIC comes from the symbol's ObjectIdentifierValue, and object names are
   * comma-joined with no separator before the first one.
   */
  private static String getNotificationDesc(MibValueSymbol Object, SnmpNotificationType ntt)
  {
    StringBuffer buf = new StringBuffer();
    Object[] objects;

    buf.append("GENERIC=6");
    buf.append("; SPECIFIC=").
      append(((ObjectIdentifierValue)Object.getValue()).getValue());
    objects = ntt.getObjects().toArray();
    buf.append("; OBJECTS=");
    for (int j = 0; j < objects.length; j++)
    {
      if (j > 0)
      {
        buf.append(",");
      }
      buf.append(((MibValue)objects[j]).getName());
    }
    buf.append("; DESCRIPTION=").
      append(ntt.getDescription());
    buf.append("; REFERENCE=").
      append(ntt.getReference());
    return buf.toString();
  }

  /**
   * Uses the same layout as the notification text, but SPECIFIC is the trap's integer value and
   * the names come from its VARIABLES list.
   */
  private static String getTrapDesc(MibValueSymbol Object, SnmpTrapType ntt)
  {
    StringBuffer buf = new StringBuffer();
    Object[] objects;

    buf.append("GENERIC=6");
    buf.append("; SPECIFIC=").
      append(((Number)((NumberValue)Object.getValue()).toObject()).intValue());
    buf.append("; VARIABLES=");
    objects = ntt.getVariables().toArray();
    for (int j = 0; j < objects.length; j++)
    {
      if (j > 0)
      {
        buf.append(",");
      }
      buf.append(((ObjectIdentifierValue)objects[j]).getName());
    }
    buf.append("; DESCRIPTION=").
      append(ntt.getDescription());
    buf.append("; REFERENCE=").
      append(ntt.getReference());
    return buf.toString();
  }

  /**
   * Examines only integer and string syntaxes; other types leave the entry's range, size and
   * enumRange untouched. An integer can receive both an enum range and a numeric range.
   */
  private static void getConstraints(MibType type, OidEntry obj)
  {
    if (type instanceof IntegerType)
    {
      IntegerType it = (IntegerType)type;
      if (it.hasSymbols())
        obj.enumRange = getEnumRange(it);
      if (!it.hasConstraint())
        return;
      Constraint cons = it.getConstraint();
      if (cons instanceof ValueRangeConstraint)
        obj.range =  getRange((ValueRangeConstraint)cons);
    }
    else if (type instanceof StringType)
    {
      StringType st = (StringType)type;
      if (!st.hasConstraint())
        return;
      SizeConstraint sc = (SizeConstraint)st.getConstraint();
      // Only the first value of the size constraint is used, so a SIZE with several parts keeps
      // just its first part.
      Constraint cons = (Constraint)sc.getValues().toArray()[0];

      if (cons instanceof ValueRangeConstraint)
        obj.size =  getRange((ValueRangeConstraint)cons);
      // A fixed SIZE(n) becomes the range 0..n, while SIZE(0..255) keeps min 0 and max 255.
      if (cons instanceof ValueConstraint)
        obj.size =  getRange((ValueConstraint)cons);
    }
  }

  /**
   * Builds parallel ordinal and tag arrays in symbol order, escaping each name so it is a legal
   * slot name. For example, INTEGER { up(1), down(2) } gives ordinals 1,2 with tags up,down.
   * Returns null when the type has no named values.
   */
  public static BEnumRange getEnumRange(IntegerType type)
  {
    if (!type.hasSymbols())
      return null;
    MibValueSymbol[] symbs = type.getAllSymbols();
    int[] nums = new int[symbs.length];
    String[] ranges = new String[symbs.length];
    for (int i = 0; i < symbs.length; i++)
    {
      nums[i] = ((Number)((NumberValue)symbs[i].getValue()).toObject()).intValue();
      ranges[i] = SlotPath.escape(symbs[i].getName());
    }

    return  BEnumRange.make(nums, ranges);
  }

  /**
   * Both bounds are read as numbers and widened to double, so 0..100 gives min 0.0 and max 100.0.
   */
  private static OidEntry.Range getRange(ValueRangeConstraint cons)
  {
    OidEntry.Range range = new OidEntry.Range();

    range.min = ((Number)cons.getLowerBound().toObject()).doubleValue();
    range.max = ((Number)cons.getUpperBound().toObject()).doubleValue();
    return range;

  }
  private static OidEntry.Range getRange(ValueConstraint cons)
  {
    OidEntry.Range range = new OidEntry.Range();

    range.min = 0;
    range.max = ((Number)cons.getValue().toObject()).intValue();
    return range;
  }
}

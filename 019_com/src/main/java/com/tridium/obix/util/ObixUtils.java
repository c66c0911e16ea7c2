/*
 * Static helpers that convert Baja values to oBIX objects and back: boolean text, timestamps, ISO
 * 8601 style durations, lobby URIs, and the icon, display, contract and value data placed on an
 * Obj. encode fills the display fields and then calls encodeContracts and encodeSimple, which in
 * turn use encodeNumeric and the URI builders. serviceInvoke and serviceWrite run an action or
 * write a property on a resolved OrdTarget, decoding input with an ObixDecoder and answering
 * through the ObixEncoder. Shared state is only constants and the cached default icon; each
 * duration parse uses its own DurationParser.
 */
package com.tridium.obix.util;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.server.BAlarmLobbyAgent;
import com.tridium.obix.server.BContractLobbyAgent;
import com.tridium.obix.server.BStationLobbyAgent;
import com.tridium.obix.server.BUnitLobbyAgent;
import com.tridium.program.BCode;
import com.tridium.sys.Nre;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.obix.driver.lobby.BObixLobby;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.BIObixWritable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.security.BPassword;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.xml.XContent;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

/**
 * ObixUtils static helper functions.
 *
 */
public class ObixUtils implements ObixConstants
{
  /**
   * Millisecond sizes used to split a duration into fields; MILLIS_DAY works out to 86,400,000.
   */
  private static final long MILLIS_MIN   = 60*1000L;
  private static final long MILLIS_HOUR  = 60*MILLIS_MIN;
  private static final long MILLIS_DAY   = 24*MILLIS_HOUR;

  /**
   * Upper bound added to the starting Clock.ticks() in waitForPointExecute, so polling for an
   * engine cycle stops after this many ticks even if no cycle runs.
   */
  private static final long MAX_EXECUTE_WAIT_TICKS  = 5000;

  /**
   * Icon of a bare BComponent, kept once so encode can tell a default icon apart and leave it out
   * of the output.
   */
  private static final BIcon objIcon = new BComponent().getIcon();

////////////////////////////////////////////////////////////////
// Bool
////////////////////////////////////////////////////////////////

  public static boolean bool(String s)
  {
    // Only "false" in any letter case and "0" give false; every other string, including "" and
    // "no", gives true. A null string throws here, so callers with optional input use the
    // two-argument form.
    if (s.equals("false")) return false;
    if (s.equals("0")) return false;
    if (s.equalsIgnoreCase("false")) return false;
    return true;
  }

  public static boolean bool(String s, boolean def)
  {
    // A missing attribute falls back to the caller's default; non-null text follows the
    // one-argument rules.
    if (s == null) return def;
    return bool(s);
  }

////////////////////////////////////////////////////////////////
// Child
////////////////////////////////////////////////////////////////

  public static XElem child(String name, XElem parent)
  {
    // Returns the first direct element child whose name attribute equals name, or null. Text nodes
    // are skipped, and a child with no name attribute is treated as having "" as its name.
    int size = parent.contentSize();
    for(int i=0; i<size; i++)
    {
      XContent c = parent.content(i);
      if (c instanceof XElem)
      {
        XElem kid = (XElem)c;
        if (kid.get("name", "").equals(name)) return kid;
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// ConCat
////////////////////////////////////////////////////////////////

  public static String concat(String s1, String s2)
  {
    // Joins with exactly one slash at the boundary: ("a/","/b") gives "a/b", ("a","b") gives
    // "a/b", ("a/","b") gives "a/b". An empty first part returns the second unchanged, with no
    // leading slash added.
    if (s1.equals("")) return s2;

    boolean s1End   = s1.endsWith("/");
    boolean s2Begin = s2.startsWith("/");

    if (s1End && s2Begin)
      return s1 + s2.substring(1);
    else if (s1End || s2Begin)
      return s1 + s2;
    else
      return s1 + '/' + s2;
  }

////////////////////////////////////////////////////////////////
// DateTime
////////////////////////////////////////////////////////////////

  public static String dateTime(BAbsTime t)
  {
    return t.encodeToString();
  }

  public static BAbsTime dateTime(String s)
  {
    try
    {
      // Any decode failure is rethrown as an unchecked WrapperException, so callers do not have to
      // declare a checked exception.
      return (BAbsTime)BAbsTime.DEFAULT.decodeFromString(s);
    }
    catch (Exception e)
    {
      throw new WrapperException(e);
    }
  }


////////////////////////////////////////////////////////////////
// Duration
////////////////////////////////////////////////////////////////

  public static String duration(long millis)
  {
    boolean neg = false;
    // The sign is removed first so that every field computed below is non-negative; the sign comes
    // back only as a leading '-'.
    if (millis < 0) { neg = true; }
    if (neg) { millis = -millis; }

    // Each step takes whole units and subtracts them. Example: 90,061,001 ms gives 1 day, 1 hour,
    // 1 minute, 1 second and 1 ms, which formats as "P1DT1H1M1.001S". Years and months are always
    // passed as 0.
    int day = (int)(millis / MILLIS_DAY); millis -= day * MILLIS_DAY;
    int hour = (int)(millis / MILLIS_HOUR); millis -= hour * MILLIS_HOUR;
    int min  = (int)(millis / MILLIS_MIN);  millis -= min * MILLIS_MIN;
    int sec  = (int)(millis / 1000L);       millis -= sec * 1000L;

    return duration(neg, 0, 0, day, hour, min, sec, millis);
  }

  public static long duration(String s)
  {
    // Null or empty text means a zero duration and does not throw.
    if (s == null || s.length() == 0) return 0;

    try
    {
      boolean negate = false;
      long ticks = 0L;

      // create a parser with single character look ahead
      DurationParser x = new DurationParser(s);

      // first, we're expecting an optional minus/plus
      if (x.current == '-') { negate = true; x.consume(); }
      else if (x.current == '+') x.consume();
      // Anything other than 'P' after the optional sign throws IllegalStateException. The catch
      // below turns that, like every other parse failure, into "Invalid duration".
      x.consume('P');

      // nothing may follow the 'P' only
      if (x.current == -1) throw new Exception();

      ////////////////////////////////////////////////////////////////////////
      // now we're in a digit/designator combo
      int num = x.num();

      // day valid
      if (x.current == 'D')
      {
        x.consume();
        // num() has already read the digits before the designator, so the day count is added here
        // and the next number is read. A 'T' in front of that number switches the parser into time
        // mode.
        ticks += num * 24L * 60L * 60L * 1000L;
        num = x.num();
      }

      // hour valid
      if (num >= 0 && x.current == 'H')
      {
        // Hours and minutes are accepted only after a 'T', so "P1H" is rejected. An 'M' before 'T'
        // (months) is also rejected here, and 'Y' is never matched, so the final end check throws
        // for years.
        if (!x.time) throw new Exception();
        x.consume();
        ticks += num * 60L * 60L * 1000L;
        num = x.num();
      }

      // minute valid
      if (num >= 0 && x.current == 'M')
      {
        if (!x.time) throw new Exception();
        x.consume();
        ticks += num * 60L * 1000L;
        num = x.num();
      }

      // second or milliseconds valid
      if ((num >= 0 && x.current == 'S') || x.current == '.')
      {
        // A bare '.' also reaches this branch. Example "-PT1.5S": num reads 1, current is '.',
        // ticks becomes 1000, frac adds 500, 'S' is consumed, and the result is negated to -1500.
        if (!x.time) throw new Exception();
        ticks += num * 1000L;
        if (x.current == '.') { x.consume(); ticks += x.frac(); }
        x.consume('S');
      }

      // Any character left over, such as a second designator in the wrong order, rejects the whole
      // string.
      if (x.current != -1) throw new Exception();
      if (negate) ticks = -ticks;
      return ticks;

    }
    catch (Exception e)
    {
      throw new RuntimeException("Invalid duration: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Encode
////////////////////////////////////////////////////////////////

  public static void encode(ObixEncoder encoder, Obj obj, BObject val, OrdTarget target)
    throws Exception
  {
    // set icon and display
    try
    {
      // Only a non-default icon is written, as an ord link to its first image. The empty catch
      // means a failed icon lookup never stops the rest of the encoding.
      BIcon icon = val.getIcon();
      if (!icon.equals(objIcon))
      {
        BOrd iconOrd = icon.getOrdList().get(0);
        obj.setIcon("/ord?" + iconOrd.toString(null));
      }
    }
    catch (Exception e) {}
    // Display text comes from the value's own toString with the target as context. A nav node
    // below replaces it with its class name, and encodeSimple may replace it with facet text.
    obj.setDisplay(val.toString(target));

    // include display name when the encoder has a name
    if (val instanceof BComplex)
    {
      BComplex complex = (BComplex)val;
      // The display name is only added when the encoder carries a name.
      if (encoder.getName() != null)
        obj.setDisplayName(complex.getDisplayName(target));
      encodeContracts(obj, val, encoder);
    }
    else if (val instanceof BValue)
    {
      // Non-complex values have no display name of their own, so it is taken from the slot found
      // at the end of the target's property path.
      Slot slot = getSlot(target);
      if (slot != null && encoder.getName() != null)
        obj.setDisplayName(slot.getDefaultDisplayName(target));
      if (val instanceof BSimple)
      {
        // Only simple values are marked writable, and only when the target allows writing.
        if (target.canWrite()) obj.setWritable(Boolean.TRUE);
        encodeSimple(encoder, obj, (BSimple)val, target);
        // Simple values that encodeSimple wrote as a str element, other than real strings, also
        // get their type contracts when the encoder asks for them, so the Baja type can still be
        // recognised.
        if (encoder.encodeSimpleContracts() && obj.getElement() == "str" && !(val instanceof BString))
          encodeContracts(obj, val, encoder);
      }
      else
      {
        encodeContracts(obj, val, encoder);
      }
    }
    else if (val instanceof BINavNode)
    {
      BINavNode nav = (BINavNode)val;
      obj.setDisplay(((Object)nav).getClass().getName());
      if (encoder.getName() != null) obj.setDisplayName(nav.getNavDisplayName(target));
    }
  }

////////////////////////////////////////////////////////////////
// Contracts
////////////////////////////////////////////////////////////////

  /**
   * Add obix contract tags for value type.
   */
  public static void encodeContracts(Obj obj, BObject val, ObixEncoder encoder)
    throws Exception
  {
    // Looks up the value's Baja type and passes it to the Type overload.
    Type type = val.getType();
    encodeContracts(obj, type, encoder);
  }

  /**
   * Add obix contract tags for type.
   */
  public static void encodeContracts(Obj obj, Type type, ObixEncoder encoder)
    throws Exception
  {
    Type t = type;
    while(t != null)
    {
      // The walk goes from the given type up through its supertypes and stops at these base types,
      // so they never appear as contracts. Example: a concrete component type whose parent is
      // BComponent gets exactly one contract, for itself.
      if (t == BComponent.TYPE ||
          t == BStruct.TYPE ||
          t == BObject.TYPE ||
          t == BValue.TYPE) return;
      // A simple type gets at most one contract and the walk ends at the break. Well-known kinds
      // map to oBIX built-ins, checked in this order on the original type; other concrete simples
      // get their contract URI, and abstract ones get none.
      if (t.is(BSimple.TYPE))
      {
        if (type.is(BAbsTime.TYPE))
          obj.addContract("obix:abstime");
        else if (type.is(BRelTime.TYPE))
          obj.addContract("obix:reltime");
        else if (type.is(BIBoolean.TYPE))
          obj.addContract("obix:bool");
        else if (type.is(BIEnum.TYPE))
          obj.addContract("obix:enum");
        else if (type.is(BOrd.TYPE))
          obj.addContract("obix:uri");
        else if (type.is(BInteger.TYPE))
          obj.addContract("obix:int");
        else if (type.is(BFloat.TYPE))
          obj.addContract("obix:real");
        else if (type.is(BDouble.TYPE))
          obj.addContract("obix:real");
        else if (t.isAbstract())
          ;
        else
          obj.addContract(makeContractUri(encoder, t));
        break;
      }
      else
      {
        // Abstract types in a non-simple chain are skipped, but the walk still moves on to their
        // supertypes.
        if (t.isAbstract()) {}
        else
          obj.addContract(makeContractUri(encoder, t));
      }
      t = t.getSuperType();
    }
  }

  public static void encodeSimple(ObixEncoder encoder, Obj obj, BSimple val, Context cx)
    throws Exception
  {
    if (val instanceof BAbsTime)
    {
      // Clearing the is-list drops any contracts added earlier, because the abstime element
      // already identifies the type.
      obj.setIs(null);
      obj.setElement("abstime");
      BAbsTime abstime = (BAbsTime)val;
      obj.setVal(dateTime(abstime));
      // A TimeZone facet in the context takes precedence; otherwise the zone stored in the time
      // value itself is used.
      BFacets facets = cx.getFacets();
      String zone = null;
      if (facets != null)
      {
        BString s = (BString)facets.getFacet("TimeZone");
        if (s != null) zone = s.getString();
      }
      if (zone == null)
        zone = abstime.getTimeZone().getId();
      obj.setTz(zone);
    }
    else if (val instanceof BRelTime)
    {
      obj.setIs(null);
      obj.setElement("reltime");
      obj.setVal(duration(((BRelTime)val).getMillis()));
    }
    else if (val instanceof BIBoolean)
    {
      obj.setElement("bool");
      BIBoolean x = (BIBoolean)val;
      obj.setVal(String.valueOf(x.getBoolean()));
      BFacets facets = cx.getFacets();
      // Context facets win over the value's own boolean facets. trueText or falseText, when
      // present, replaces the display with the matching text.
      if (facets == null) facets = x.getBooleanFacets();
      if (isBoolFacets(facets))
      {
        BString s = null;
        if (x.getBoolean())
          s = (BString)facets.get("trueText");
        else
          s = (BString)facets.get("falseText");
        if (s != null) obj.setDisplay(s.toString(cx));
        // A boolean range URI is only possible when the object already has an href to build it
        // from.
        if (obj.getHref() != null)
          obj.setRange(makeBoolRangeUri(obj.getHref()));
      }
    }
    else if (val instanceof BIEnum)
    {
      obj.setIs(null);
      obj.setElement("enum");
      BIEnum x = (BIEnum)val;
      int ord = x.getEnum().getOrdinal();
      // The context's range facet is used only when it has ordinals; otherwise the enum's own
      // range supplies the tag written as val and the localized display tag.
      BEnumRange range = cx.getFacets() == null ? null : (BEnumRange)cx.getFacets().get("range");
      if (range == null || range.getOrdinals().length == 0)
        range = x.getEnum().getRange();
      obj.setVal(range.getTag(ord));
      obj.setDisplay(range.getDisplayTag(ord, cx));

      // check if we have a frozen range; the ordinal counts
      // must match for the frozen type to be used
      int[] low = range.getOrdinals();
      int[] high = (int[])null;
      Type  frozenRangeType = range.getFrozenType();
      if (frozenRangeType != null)
      {
        BEnumRange frozenRange = ((BEnum)frozenRangeType.getInstance()).getRange();
        high = frozenRange.getOrdinals();
      }
      // A frozen range is only trusted when its ordinal count equals the range in use. When the
      // counts differ, the range points at the object's own "~range" URI, and with no href no
      // range is set at all.
      if (high == null || high.length != low.length)             // we don't have a frozen range
      {
        if (obj.getHref() != null)              // we have a uri to point to
          obj.setRange(makeRangeUri(obj.getHref()));
      }
      else                                                       // we do have a frozen range
      {
        // Weekday and Month map to the standard oBIX ranges. Any other frozen type links to its
        // contract URI followed by "~range".
        if (frozenRangeType.is(BWeekday.TYPE))
          obj.setRange("obix:Weekday");
        else if (frozenRangeType.is(BMonth.TYPE))
          obj.setRange("obix:Month");
        else
          obj.setRange(makeRangeUri(makeContractUri(encoder, range.getFrozenType())));
      }
    }
    else if (val instanceof BINumeric)
    {
      encodeNumeric(encoder, obj, (BINumeric)val, cx);
    }
    else if (val instanceof BString)
    {
      obj.setElement("str");
      obj.setVal(val.toString());
      // A string may be the text of a program component slot; checkForProgramCode blanks it in
      // that case.
      checkForProgramCode(obj, cx);
    }
    else if (val instanceof BOrd)
    {
      obj.setElement("uri");
      obj.setVal(val.toString(cx));
    }
    else if (val instanceof BPassword)
    {
      // NOTE: don't leak anything out even debug information about passwords
      obj.setElement("str");
      // Passwords are always written as an empty string, whatever the stored value.
      obj.setVal("");
    }
    else
    {
      obj.setElement("str");
      try
      {
        // Other simple types are sent as their Baja string encoding. If encoding fails, no value
        // is set, but the element type is still str.
        obj.setVal(val.encodeToString());
      }
      catch(Throwable e){}
      checkForProgramCode(obj, cx);
    }

  }

  // Hide the source and class file slots of program components
  private final static void checkForProgramCode(Obj obj, Context cx)
  {
    // Only an OrdTarget context carries the component and property needed for this check; any
    // other context leaves obj unchanged.
    if(cx instanceof OrdTarget)
    {
      OrdTarget ot = (OrdTarget)cx;
      BComplex c = ot.getComponent();

      // Only properties of a BCode component are checked, and only those named source or classFile
      // are blanked.
      if(c instanceof BCode)
      {
        Property p = ot.getPropertyInParent();
        String name = p.getName();
        if(name == "source" || name == "classFile")
        {
          obj.setVal("");
          obj.setDisplay("");
        }
      }
    }
  }

  public static BComplex getParent(OrdTarget target)
  {
    BComplex c = target.getComponent();
    Property[] names = target.getPropertyPathInComponent();
    // With no property path the component itself is the parent. Otherwise every path step except
    // the last is followed, so the result is the complex that holds the final property; an empty
    // path also returns the component.
    if (names == null) return c;
    int len = names.length-1;
    for(int i=0; i<len; i++)
      c = (BComplex)c.get(names[i]);
    return c;
  }

  public static Slot getSlot(OrdTarget target)
  {
    Property[] names = target.getPropertyPathInComponent();
    // The last entry of the property path names the slot. Without a path the target's own slot in
    // its component is used, which may be null.
    if (names == null || names.length == 0)
      return target.getSlotInComponent();
    else
      return names[names.length-1];
  }

  public static int num(String s, int def)
  {
    // Null or unparsable text returns def, so a bad query parameter never throws here.
    if (s == null) return def;
    try
    {
      return Integer.parseInt(s);
    }
    catch(Exception e)
    {
      return def;
    }
  }

////////////////////////////////////////////////////////////////
// Ord Navigation Uris
////////////////////////////////////////////////////////////////

  public static String makeAlarmUri(ObixEncoder encoder, String resource)
  {
    // Builds lobbyPath/alarm-lobby/resource using concat's single-slash rule; a null resource
    // gives null.
    if (resource == null) return null;
    return concat(concat(encoder.getLobbyPath(), BAlarmLobbyAgent.LOBBY_NAME), resource);
  }

  public static String makeBoolRangeUri(String href)
  {
    // Anything from "~param" onwards is removed, but only when it is not at index 0. Example:
    // "a/b~param/x" becomes "a/b" and then "a/b/~bool".
    int p = href.indexOf("~param");
    if (p > 0) href = href.substring(0, p);
    return concat(href, "~bool");
  }

  public static String makeContractUri(ObixEncoder encoder, Type t)
    throws Exception
  {
    // The contract URI is the lobby path, then the contract lobby name, then the type spec's
    // string form.
    return concat(concat(encoder.getLobbyPath(), BContractLobbyAgent.LOBBY_NAME), t.getTypeSpec().encodeToString());
  }

  public static String makeSlotPathUri(ObixEncoder encoder, String resource)
  {
    return concat(concat(encoder.getLobbyPath(), BStationLobbyAgent.LOBBY_NAME), resource);
  }

  public static String makeRangeUri(String href)
  {
    // With no href the result is the bare relative "~range"; otherwise it becomes href + "/~range"
    // unless href already ends in a slash.
    if (href == null) return "~range";
    return concat(href, "~range");
  }

  public static String makeUnitUri(ObixEncoder encoder, BUnit unit)
  {
    // A null or null-valued unit has no URI, and the caller gets null.
    if (unit == null || unit.isNull()) return null;
    return concat(concat(encoder.getLobbyPath(), BUnitLobbyAgent.LOBBY_NAME), unit.getUnitName());
  }

  /**
   * Get the part of a path following the lobby, without a trailing slash.
   */
  public static String resource(String lobby, String path)
  {
    // find the lobby in the path and take what follows it
    int index = path.indexOf(lobby);
    // The first occurrence of lobby anywhere in the path is used. Example: lobby "/obix/" and path
    // "/obix/config/a/" give "config/a"; an empty remainder or a lone slash gives "/".
    if (index < 0) throw new BadUriErr();
    String resource = path.substring(index+lobby.length());
    if (resource.equals("") ||
        resource.equals("/")) return "/";
    if (resource.endsWith("/"))
      return resource.substring(0, resource.length()-1);
    else
      return resource;
  }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public static void serviceInvoke(OrdTarget ot, ObixDecoder decoder, ObixEncoder encoder)
    throws Exception
  {
    // BIObixInvocable values handle the request themselves. Otherwise the target's slot is treated
    // as an Action, and a lobby reached without an action is simply encoded back.
    BObject val = ot.get();

    if (val instanceof BIObixInvocable)
    {
      BIObixInvocable invocable = (BIObixInvocable)val;
      invocable.invoke(decoder, encoder);
    }
    else
    {
      // get the action to invoke
      Action action = (Action)ot.getSlotInComponent();
      if ((val instanceof BObixLobby) && action == null)
      {
        encoder.encode(ot);
        return;
      }

      BValue arg = null;
      // The action's parameter default acts as the template the request body is decoded into;
      // actions with no parameter get a null argument.
      if (action.getParameterDefault() != null)
        arg = decoder.decode(action.getParameterDefault());
      BValue result = ot.getComponent().invoke(action, arg, ot);

      // wait for completed execution
      int endExecCycles = 0;
      // The start cycle count is read after the invoke, so for control points the response waits
      // until the engine has run at least once more or the tick limit passes.
      endExecCycles = waitForPointExecute(ot, Nre.engineManager.getCycles(), Clock.ticks());
      // The href is cleared before the result is encoded.
      encoder.setHref(null);

      if (result instanceof BIObixEncodable)
      {
        BIObixEncodable invoked = (BIObixEncodable)result;
        invoked.encode(encoder, ot);
      }
      else
      {
        // create a new a target for the returned value
        OrdTarget  zot = (OrdTarget)ot.getOrd().getParent().resolve(null);
        ObixTarget rot = new ObixTarget(zot, result);

        // use reflective encoding
        encoder.encode(rot);
      }
      if(encoder.isDebug())
      {
        System.out.println("EngineManager cycles waiting for post-invoke execution = "
                                   + endExecCycles);
      }
    }
  }

  public static void serviceWrite(OrdTarget ot, ObixDecoder decoder, ObixEncoder encoder)
    throws Exception
  {
    BObject val = ot.get();
    try
    {
      // BIObixWritable values decode the request themselves; every other value is replaced through
      // its parent property.
      if (val instanceof BIObixWritable)
      {
        BIObixWritable writable = (BIObixWritable)val;
        writable.write(decoder);
      }
      else
      {
        if (val != null)
          val = val.asValue().newCopy(true);

        BValue newVal = decoder.decode(val.asValue());
        BComplex parent = ot.getComponent();
        String name = ot.getPropertyInParent().getName();
        // program code slots may be read but never written
        if(parent instanceof BCode && (name == "source" || name == "classFile"))
          throw new PermissionException("Cannot write program code");

        // Walks all but the last property of the path to the holder, then sets the last one with
        // the user as context, so the component's permission checks apply to the write.
        Property[] names = ot.getPropertyPathInComponent();
        int len = names.length-1;
        for(int i=0; i<len; i++)
          parent = (BComplex)parent.get(names[i]);
        parent.set(names[len], newVal, ot.getUser());
      }

      // encode response
      encoder.encode(ot.getOrd().resolve());
    }
    catch (PermissionException e)
    {
      // A permission failure from either write path is reported as a PermissionErr that names the
      // user.
      throw new PermissionErr(ot.getUser().getName() + " cannot write this object");
    }
  }

  public static String servletUri(String uri, String servletDir)
  {
    // inputs: "http://localhost/obix/", "/obix"
    int s;
    int p = uri.indexOf("://");
    if (p > 0)
      s = uri.indexOf('/', p+3);
    else
      s = uri.indexOf('/');
    if (s < 0) return uri;
    int e = uri.indexOf(servletDir);
    if (e < 0) return uri;
    return uri.substring(0, e+servletDir.length()) + '/';
  }

////////////////////////////////////////////////////////////////
// Obix Targets
////////////////////////////////////////////////////////////////

  public static String toPath(OrdTarget ot)
  {
    // Starts from the component's slot path and adds each property name of the in-component path
    // with concat, so nested struct properties become extra path segments.
    String path = ot.getComponent().toPathString();
    Property[] props = ot.getPropertyPathInComponent();
    if (props == null) return path;
    int s = props.length;
    for (int i=0; i<s; ++i)
    {
      path = concat(path, props[i].getName());
    }
    return path;
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  public static String[] toPathArray(String path)
  {
    // Splits on '/' and drops empty segments, so "/a//b/" gives {"a","b"} and "" gives an empty
    // array.
    Vector v = new Vector();
    StringBuffer temp = new StringBuffer();

    int length = path.toCharArray().length;
    char[] charString = path.toCharArray();

    for (int i = 0; i<length; i++)
    {
      if (charString[i] == '/')
      {
        if(temp.length()>0)
        {
          v.addElement(temp.toString());
          temp.setLength(0);
        }
      }
      else
        temp.append(charString[i]);
    }

    if(temp.length()>0)
    {
      v.addElement(temp.toString());
    }

    String [] rv = new String[v.size()];
    v.copyInto(rv);
    return rv;
  }

  public static String toString(XElem elem)
  {
    try
    {
      // The element is serialised into memory and the bytes are turned into text with the platform
      // default charset; any failure returns null instead of throwing.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XWriter writer = new XWriter(out);
      elem.write(writer);
      writer.flush();
      return new String(out.toByteArray());
    }
    catch (Exception e)
    {
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Escaping
////////////////////////////////////////////////////////////////

  /**
   * Escape a name with SlotPath.escape() and then replace the
   * escape character '$' with '%'.
   */
  public static String ndEscape(String s)
  {
    // Empty input returns "" straight away; otherwise only '$' is changed after escaping, and
    // every other character is left as SlotPath produced it.
    if (s.length() == 0) return "";
    char[] a = SlotPath.escape(s).toCharArray();
    int n = a.length;
    for(int i=0; i<n; i++)
    {
      if (a[i] == '$') a[i] = '%';
    }
    return new String(a);
  }

  /**
   * Reverse of ndEscape:
   * '%' chars are changed back to '$' and the result is unescaped.
   * Text up to and including '|virtual:' is not passed through unescaping.
   */
  public static String ndUnescape(String s)
  {
    if (s.length() == 0) return "";
    char[] a = s.toCharArray();
    int n = a.length;
    for(int i=0; i<n; i++)
    {
      // The '%' to '$' swap runs over the whole string, including any "|virtual:" prefix that is
      // then kept without unescaping.
      if (a[i] == '%') a[i] = '$';
    }
    String decoded = new String(a);
    int p = decoded.indexOf("|virtual:");
    if (p < 0)
      return SlotPath.unescape(decoded);
    else
      return decoded.substring(0, p+9) + SlotPath.unescape(decoded.substring(p+9));
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  /**
   * Replace every occurrence of match in str with replace.
   */
  public static String replace(String str, String match, String replace)
  {
    if (str == null)   return null;
    // No match returns the original string object without building a new one.
    int x = str.indexOf(match);
    if (x < 0) return str;
    StringBuffer s = new StringBuffer();
    int start = 0;
    int len = match.length();
    while(x >= 0)
    {
      // Copies the text between the previous match and this one, then the replacement, and resumes
      // searching right after the match so replacements are never rescanned. Example: ("a.b.c",
      // ".", "/") gives "a/b/c".
      s.append(str.substring(start, x));
      s.append(replace);
      start = x + len;
      x = str.indexOf(match, start);
    };
    // Text after the last match is appended here.
    if (start < str.length())
      s.append(str.substring(start));
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  static void encodeNumeric(ObixEncoder encoder, Obj obj, BINumeric val, Context cx)
    throws Exception
  {
    // set basic representation
    boolean isInt = val instanceof BInteger;
    // Clearing the is-list leaves the element name to carry the type: int for BInteger and real
    // for every other numeric.
    obj.setIs(null);
    if (isInt)
    {
      obj.setElement("int");
      // The numeric value is cast to int, so any fractional part is dropped from the text.
      obj.setVal(new Integer((int)val.getNumeric()).toString());
    }
    else
    {
      obj.setElement("real");
      obj.setVal(String.valueOf(val.getNumeric()));
    }

    // add facets
    BFacets facets = cx.getFacets();
    // Context facets take precedence over the value's own numeric facets.
    if (facets == null) facets = val.getNumericFacets();
    if (facets.get("min") != null)
    {
      double min = facets.getd("min", 0);
      // Infinite bounds are left out, so an open range sends no min or max; integer points get
      // their bounds truncated to int.
      if (!Double.isInfinite(min))
      {
        if (isInt)
          obj.setMin(String.valueOf((int)min));
        else
          obj.setMin(String.valueOf(min));
      }
    }
    if (facets.get("max") != null)
    {
      double max = facets.getd("max", 0);
      if (!Double.isInfinite(max))
      {
        if (isInt)
          obj.setMax(String.valueOf((int)max));
        else
          obj.setMax(String.valueOf(max));
      }
    }
    if (facets.get("units") != null)
    {
      BUnit u = (BUnit)facets.get("units");
      // Units known to the unit database use the standard obix:units name; any other unit links
      // into the unit lobby.
      if (UnitDatabase.getUnit(u.getUnitName()) != null)
        obj.setUnits("obix:units/" + u.getUnitName());
      else
        obj.setUnits(ObixUtils.makeUnitUri(encoder, u));
    }
    if (facets.get("precision") != null)
    {
      int i = facets.geti("precision", 1);
      // Precision is only written when it is not 1, and a missing or unreadable facet reads as 1.
      if (i != 1)
        obj.setPrecision(String.valueOf(i));
    }
  }

  private static final String duration(
    boolean neg, int year, int month, int day, int hour, int min, int sec, long millis)
  {
    StringBuffer s = new StringBuffer();
    if (neg) s.append('-');
    s.append('P');
    if (year != 0)  s.append(year).append('Y');
    if (month != 0) s.append(month).append('M');
    if (day != 0)   s.append(day).append('D');
    // 'T' and the seconds field are always written, so a zero duration formats as "PT0S".
    s.append('T');
    if (hour != 0)  s.append(hour).append('H');
    if (min != 0)   s.append(min).append('M');
    s.append(sec);
    if (millis != 0)
      s.append('.').append(String.valueOf(1000 + millis).substring(1));
    s.append('S');
    return s.toString();
  }

  /**
   * Single-character lookahead over the duration text; current holds the character at offset, or
   * -1 once the end is passed.
   */
  static class DurationParser
  {
    int     offset;
    int     current;
    boolean curIsDigit;

    /**
     * Set once num() passes a 'T'; the hour, minute and second branches reject their designators
     * until it is set.
     */
    boolean time;

    DurationParser(String s)
    {
      this.s = s;
      // The constructor does not set curIsDigit; it is first computed by consume().
      this.current = s.charAt(0);
    }

    int num()
    {
      // A leading 'T' is swallowed here so the digits after it can be read in the same call. If no
      // digits follow, the result is 0.
      if (current == 'T') { time = true; consume(); }
      int x = 0;
      while(curIsDigit)
      {
        x = (x*10) + digit();
        consume();
      }
      return x;
    }

    int frac()
    {
      int x = 0;
      if (curIsDigit)
      {
        // Reads at most three fraction digits as milliseconds and skips the rest: ".5" gives 500,
        // ".25" gives 250 and ".1234" gives 123.
        x += 100 * digit(); consume();
        if (curIsDigit)
        {
          x += 10  * digit(); consume();
          if (curIsDigit)
          {
            x += 1 * digit(); consume();
            while(curIsDigit) consume();
          }
        }
      }
      return x;
    }

    int digit()
    {
      return current - '0';
    }

    void consume(int c)
    {
      // A mismatch throws IllegalStateException, which duration(String) reports as an invalid
      // duration.
      if (current != c) throw new IllegalStateException();
      consume();
    }

    void consume()
    {
      // Moves to the next character, or sets -1 and a false digit flag at the end, so the loops in
      // num and frac stop there.
      offset++;
      if (offset < s.length())
      {
        this.current = s.charAt(offset);
        curIsDigit = '0' <= current && current <= '9';
      }
      else
      {
        this.current = -1;
        this.curIsDigit = false;
      }
    }

    String s;
  }

  private static final boolean isBoolFacets(BFacets f)
  {
    // A null-valued facet set never counts; otherwise either text facet is enough to use custom
    // true and false display text.
    if (f.isNull()) return false;
    if (f.get("trueText") != null) return true;
    if (f.get("falseText") != null) return true;
    return false;
  }

  private static final int waitForPointExecute(
    OrdTarget ot, int startCycles, long startTicks)
  {
    BComponent comp = ot.getComponent();
    long endTicks = startTicks + MAX_EXECUTE_WAIT_TICKS;
    int endExecCycles = -1;

    // Only control points are polled; any other component returns -1 at once.
    if (comp instanceof BControlPoint)
    {
      int curCycles = Nre.engineManager.getCycles();
      long curTicks = Clock.ticks();
      long sleepTime = 10;
      // Each loop sleeps, then reads the cycle count and clock again, and the sleep grows by 10
      // each time: 10, 20, 30 and so on. The returned count is the number of sleeps, for example 3
      // when the cycle count changes during the third sleep.
      for(endExecCycles=0; curCycles==startCycles && curTicks < endTicks; ++endExecCycles)
      {
        try { Thread.sleep(sleepTime); }
        catch (InterruptedException e) { }
        curCycles = Nre.engineManager.getCycles();
        curTicks = Clock.ticks();
        sleepTime += 10;
      }
    }
    return endExecCycles;
  }
}

package javax.baja.obix.driver;

import com.tridium.obix.driver.alarm.BObixAlarmDeviceExt;
import com.tridium.obix.driver.history.BObixHistoryDeviceExt;
import com.tridium.obix.driver.point.BObixPointDeviceExt;
import com.tridium.obix.driver.schedule.BObixScheduleDeviceExt;
import com.tridium.obix.driver.util.BObixPollScheduler;
import com.tridium.obix.driver.util.BObixState;
import com.tridium.obix.server.BContractLobbyAgent;

import java.util.LinkedHashMap;

import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

import obix.Abstime;
import obix.Bool;
import obix.Err;
import obix.Int;
import obix.Obj;
import obix.Real;
import obix.Reltime;
import obix.Str;
import obix.Uri;
import obix.Val;
import obix.net.BatchIn;
import obix.net.ErrException;
import obix.net.ObixSession;
import obix.net.SessionWatch;
import obix.net.WatchListener;

/**
 * BObixClient is the device of an oBIX network: an oBIX server reached at the
 * uri of its lobby, logged in with authUser and authPass (HTTP basic). A ping
 * reads the lobby; a good ping attaches the device's extensions (points,
 * histories, alarms, schedules), a failed one detaches them. It reads, writes
 * and invokes objects by href, makes watches and batches, and converts oBIX
 * values to and from status values and facets.
 */
public class BObixClient
  extends BDevice
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** The uri of the server's lobby, e.g. "http://host:port/obix/". */
  public static final Property lobby = newProperty(0, "", null);
  public String getLobby() { return getString(lobby); }
  public void setLobby(String v) { setString(lobby, v, null); }

  public static final Property authUser = newProperty(0, "", null);
  public String getAuthUser() { return getString(authUser); }
  public void setAuthUser(String v) { setString(authUser, v, null); }

  /**
   * Read by getObixSession as plain text through getValue.
   */
  public static final Property authPass = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getAuthPass() { return (BPassword)get(authPass); }
  public void setAuthPass(BPassword v) { set(authPass, v, null); }

  /** Attached while the server answers and the extensions work with it. */
  public static final Property state = newProperty(Flags.READONLY|Flags.TRANSIENT, BObixState.detached, null);
  public BObixState getState() { return (BObixState)get(state); }
  public void setState(BObixState v) { set(state, v, null); }

  /** Time added to the server's watch lease, so that a watch outlives a late poll. */
  public static final Property watchSafetyFactor = newProperty(0, BRelTime.makeSeconds(10), null);
  public BRelTime getWatchSafetyFactor() { return (BRelTime)get(watchSafetyFactor); }
  public void setWatchSafetyFactor(BRelTime v) { set(watchSafetyFactor, v, null); }

  /** Print each request or response of the extensions. */
  public static final Property debugRequests = newProperty(0, false, null);
  public boolean getDebugRequests() { return getBoolean(debugRequests); }
  public void setDebugRequests(boolean v) { setBoolean(debugRequests, v, null); }
  public static final Property debugResponses = newProperty(0, false, null);
  public boolean getDebugResponses() { return getBoolean(debugResponses); }
  public void setDebugResponses(boolean v) { setBoolean(debugResponses, v, null); }

  public static final Property pollScheduler = newProperty(0, new BObixPollScheduler(), null);
  public BObixPollScheduler getPollScheduler() { return (BObixPollScheduler)get(pollScheduler); }
  public void setPollScheduler(BObixPollScheduler v) { set(pollScheduler, v, null); }

  public static final Property points = newProperty(0, new BObixPointDeviceExt(), null);
  public BObixPointDeviceExt getPoints() { return (BObixPointDeviceExt)get(points); }
  public void setPoints(BObixPointDeviceExt v) { set(points, v, null); }

  public static final Property histories = newProperty(0, new BObixHistoryDeviceExt(), null);
  public BObixHistoryDeviceExt getHistories() { return (BObixHistoryDeviceExt)get(histories); }
  public void setHistories(BObixHistoryDeviceExt v) { set(histories, v, null); }

  public static final Property alarms = newProperty(0, new BObixAlarmDeviceExt(), null);
  public BObixAlarmDeviceExt getAlarms() { return (BObixAlarmDeviceExt)get(alarms); }
  public void setAlarms(BObixAlarmDeviceExt v) { set(alarms, v, null); }

  public static final Property schedules = newProperty(0, new BObixScheduleDeviceExt(), null);
  public BObixScheduleDeviceExt getSchedules() { return (BObixScheduleDeviceExt)get(schedules); }
  public void setSchedules(BObixScheduleDeviceExt v) { set(schedules, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixClient.class);

////////////////////////////////////////////////////////////////
// Device
////////////////////////////////////////////////////////////////

  public Type getNetworkType() { return BObixNetwork.TYPE; }

  public BObixNetwork getObixNetwork() { return (BObixNetwork)getNetwork(); }

  public Log getLog() { return Log.getLog("obixDriver." + getName()); }

  /**
   * Read the lobby: the server answers, the extensions attach; it does not,
   * they detach and the ping fails with the cause.
   */
  public void doPing()
  {
    try
    {
      // A new session is made only when none is cached.
      ObixSession s = getObixSession();
      s.close();
      Obj l = s.getLobby();
      // An Err answer becomes an exception, so it ends in pingFail like a transport failure.
      if (l.isErr()) throw new ErrException((Err)l);
      if (!l.is(LOBBY)) throw new java.io.IOException("Not an oBIX lobby: " + getLobby());
      // Set only after the answer proved to be a lobby; a later failed ping leaves the last value
      // in place.
      tridiumServer = Boolean.valueOf(l.get(BContractLobbyAgent.LOBBY_NAME) != null);
      // The ping is marked good before the extensions attach.
      pingOk();
      attach();
    }
    catch (Exception e)
    {
      // A null message falls back to toString, so the cause is never null.
      pingFail(e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }

  /** The ping failed: the extensions detach; the subscribed points subscribe again once attached. */
  public void pingFail(String cause)
  {
    super.pingFail(cause);
    detach(true);
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Any connection setting drops the cached session; the next request makes one from the new
    // values.
    if (p == lobby || p == authUser || p == authPass)
    {
      // Under the same lock as getObixSession, so a request cannot pick up the old session after
      // this.
      synchronized (this) { session = null; }
      // Only a running device detaches; its points may subscribe again on the next attach.
      if (isRunning()) detach(true);
    }
  }

  public void stopped()
    throws Exception
  {
    // A stopped device detaches without the points subscribing again.
    detach(false);
    super.stopped();
  }

  /**
   * True when the server is one of this kind, which serves the definitions
   * of its component types ("def" in its lobby); null until the lobby was read.
   */
  public Boolean isTridiumServer() { return tridiumServer; }

  private void attach()
  {
    // Returns early once attached, so repeated good pings do not attach the extensions again.
    if (getState().isAttached()) return;
    setState(BObixState.attaching);
    BDeviceExt[] exts = getDeviceExts();
    for (int i = 0; i < exts.length; ++i)
    {
      // Only the four known extension kinds attach; any other extension is skipped.
      if (exts[i] instanceof BObixPointDeviceExt) ((BObixPointDeviceExt)exts[i]).attach();
      else if (exts[i] instanceof BObixHistoryDeviceExt) ((BObixHistoryDeviceExt)exts[i]).attach();
      else if (exts[i] instanceof BObixAlarmDeviceExt) ((BObixAlarmDeviceExt)exts[i]).attach();
      else if (exts[i] instanceof BObixScheduleDeviceExt) ((BObixScheduleDeviceExt)exts[i]).attach();
    }
    setState(BObixState.attached);
  }

  private void detach(boolean resubscribe)
  {
    if (getState().isDisengaged()) return;
    setState(BObixState.detaching);
    BDeviceExt[] exts = getDeviceExts();
    for (int i = 0; i < exts.length; ++i)
    {
      // Only the point extension takes the resubscribe flag.
      if (exts[i] instanceof BObixPointDeviceExt) ((BObixPointDeviceExt)exts[i]).detach(resubscribe);
      else if (exts[i] instanceof BObixHistoryDeviceExt) ((BObixHistoryDeviceExt)exts[i]).detach();
      else if (exts[i] instanceof BObixAlarmDeviceExt) ((BObixAlarmDeviceExt)exts[i]).detach();
      else if (exts[i] instanceof BObixScheduleDeviceExt) ((BObixScheduleDeviceExt)exts[i]).detach();
    }
    setState(BObixState.detached);
  }

////////////////////////////////////////////////////////////////
// Requests
////////////////////////////////////////////////////////////////

  /** The session with the server of the lobby, made from the lobby uri and the credentials. */
  public synchronized ObixSession getObixSession()
  {
    if (session == null)
      session = new ObixSession(new Uri(getLobby()), getAuthUser(), getAuthPass().getValue());
    return session;
  }

  /** Read the object at the href; a failed request is thrown unchecked. */
  public Obj obixRead(Uri href)
  {
    try
    {
      return debug(getObixSession().read(href));
    }
    catch (Exception e)
    {
      // Checked failures are wrapped; runtime exceptions pass through unchanged.
      throw unchecked(e);
    }
  }

  /** Write the object to its href; the server answers what it holds then. */
  public Obj obixWrite(Obj obj)
  {
    if (getDebugRequests()) obj.dump();
    try
    {
      return debug(getObixSession().write(obj));
    }
    catch (Exception e)
    {
      throw unchecked(e);
    }
  }

  public Obj obixInvoke(Uri href, Obj in)
  {
    if (getDebugRequests() && in != null) in.dump();
    try
    {
      return debug(getObixSession().invoke(href, in));
    }
    catch (Exception e)
    {
      throw unchecked(e);
    }
  }

  private static RuntimeException unchecked(Exception e)
  {
    if (e instanceof RuntimeException) return (RuntimeException)e;
    // A null message falls back to toString, as in doPing.
    return new BajaRuntimeException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
  }

  public SessionWatch makeWatch(String name, long pollPeriod, WatchListener listener)
    throws Exception
  {
    // Watch names are prefixed with the device name, e.g. "meter1.points".
    return getObixSession().makeWatch(getName() + '.' + name, pollPeriod, listener);
  }

  public BatchIn makeBatch()
    throws Exception
  {
    return getObixSession().makeBatch();
  }

  private Obj debug(Obj answer)
  {
    if (getDebugResponses()) answer.dump();
    return answer;
  }

////////////////////////////////////////////////////////////////
// Uris
////////////////////////////////////////////////////////////////

  /**
   * The uri without the scheme, host and port of the lobby: the path on the
   * server that the lobby resolves again ("/obix/config/a/").
   */
  public Uri getRelativeUri(Uri uri)
  {
    if (uri == null) return null;
    String s = uri.get();
    String server = serverOf(getLobby());
    if (server.length() > 0 && s.startsWith(server)) return new Uri(s.substring(server.length()));
    return uri;
  }

  /** The uri resolved against the href of the object that names it, relative to the server. */
  protected Uri getFullRelativeUri(Obj parentObj, Uri uri)
  {
    if (uri == null) return null;
    // Contract uris ("obix:...") are kept as they are, never resolved against the parent.
    if (parentObj == null || uri.get().startsWith("obix:")) return uri;
    Uri base = parentObj.getNormalizedHref();
    // A parent without an href leaves the uri unresolved before stripping the server.
    return getRelativeUri(base == null ? uri : uri.normalize(base));
  }

  private static String serverOf(String lobbyUri)
  {
    int p = lobbyUri.indexOf("://");
    // A lobby without "://" yields "", so getRelativeUri strips nothing.
    if (p < 0) return "";
    int slash = lobbyUri.indexOf('/', p + 3);
    // A lobby with no path after the host is itself the server part.
    return slash < 0 ? lobbyUri : lobbyUri.substring(0, slash);
  }

////////////////////////////////////////////////////////////////
// Conversions
////////////////////////////////////////////////////////////////

  /**
   * The facets of a value object over the old ones: the uris of its bool or
   * enum range and of its unit (a unit of the unit database by name
   * directly), its bounds and precision.
   */
  public BFacets makeFacets(BFacets old, Obj proto)
  {
    // Insertion order fixes the order in which the keys are laid over the old facets.
    LinkedHashMap<String, BIDataValue> map = new LinkedHashMap<String, BIDataValue>();
    Uri range = getFullRelativeUri(proto, proto.getRange());
    if (range != null)
    {
      if (proto.isBool()) map.put("boolUri", BString.make(range.get()));
      else if (proto.isEnum()) map.put("enumUri", BString.make(range.get()));
    }
    if (proto.getUnit() != null)
    {
      String u = proto.getUnit().get();
      // "obix:units/meter" looks up "meter"; a unit outside that prefix or unknown to the database
      // is kept as its uri instead.
      BUnit unit = u.startsWith(UNITS) ? BUnit.getUnit(u.substring(UNITS.length())) : null;
      if (unit != null) map.put("units", unit);
      else map.put("unitsUri", BString.make(getFullRelativeUri(proto, proto.getUnit()).get()));
    }
    // Bounds are parsed as doubles; text that is not a number throws NumberFormatException.
    if (proto.getMin() != null) map.put("min", BDouble.make(Double.parseDouble(proto.getMin())));
    if (proto.getMax() != null) map.put("max", BDouble.make(Double.parseDouble(proto.getMax())));
    // A negative precision means none, and no key is added.
    if (proto.getPrecision() >= 0) map.put("precision", BInteger.make(proto.getPrecision()));
    BFacets facets = old;
    for (String key : map.keySet()) facets = BFacets.make(facets, key, map.get(key));
    return facets;
  }

  /** The status value of a value object: its value, with the status and null flag it tells. */
  public BStatusValue makeStatusValue(Obj obj, BFacets facets)
  {
    BStatusValue sv;
    // Reltime becomes its milliseconds as a number; a value of no listed kind becomes its encoded
    // text, and a non-value its display string.
    if (obj instanceof Bool) sv = new BStatusBoolean(((Bool)obj).get());
    else if (obj instanceof Real) sv = new BStatusNumeric(((Real)obj).get());
    else if (obj instanceof Int) sv = new BStatusNumeric(((Int)obj).get());
    else if (obj instanceof Reltime) sv = new BStatusNumeric(((Reltime)obj).get());
    else if (obj instanceof obix.Enum) sv = new BStatusEnum(makeEnum(((obix.Enum)obj).get(), facets));
    else if (obj instanceof Val) sv = new BStatusString(((Val)obj).encodeVal());
    else sv = new BStatusString(obj.toDisplayString());
    int bits = statusBits(obj.getStatus());
    // The null flag is added on top of whatever status bits the object carries.
    if (obj.isNull()) bits |= BStatus.NULL;
    sv.setStatus(BStatus.make(bits));
    return sv;
  }

  /** The simple value of a value object, or null for an error or null. */
  public BValue makeSimple(Obj obj, BFacets facets)
  {
    if (obj == null || obj.isErr() || obj.isNull()) return null;
    if (obj instanceof Bool) return BBoolean.make(((Bool)obj).get());
    if (obj instanceof Real) return BDouble.make(((Real)obj).get());
    if (obj instanceof Int) return BInteger.make((int)((Int)obj).get());
    if (obj instanceof Reltime) return BRelTime.make(((Reltime)obj).get());
    // Made in the local time zone, not the server's.
    if (obj instanceof Abstime) return BAbsTime.make(((Abstime)obj).getMillis(), BTimeZone.getLocal());
    if (obj instanceof obix.Enum) return makeEnum(((obix.Enum)obj).get(), facets);
    if (obj instanceof Val) return BString.make(((Val)obj).encodeVal());
    return null;
  }

  /**
   * The value object of a status value (its null status as null) or of a
   * simple value; a value without an object of its own is written as str.
   */
  public Obj makeObj(BValue val, BFacets facets)
  {
    // A missing value is written as an object flagged null.
    if (val == null) { Obj nil = new Obj(); nil.setNull(true); return nil; }
    boolean isNull = false;
    if (val instanceof BStatusValue)
    {
      isNull = ((BStatusValue)val).getStatus().isNull();
      val = ((BStatusValue)val).getValueValue();
    }
    Obj obj;
    // The first match wins, so BInteger, BRelTime and BAbsTime are tested before the general
    // numeric case.
    if (val instanceof BIBoolean) obj = new Bool(null, ((BIBoolean)val).getBoolean());
    else if (val instanceof BInteger) obj = new Int(null, ((BInteger)val).getInt());
    else if (val instanceof BRelTime) obj = new Reltime(null, ((BRelTime)val).getMillis());
    else if (val instanceof BAbsTime) obj = new Abstime(null, ((BAbsTime)val).getMillis());
    else if (val instanceof BINumeric) obj = new Real(null, ((BINumeric)val).getNumeric());
    else if (val instanceof BIEnum)
    {
      obix.Enum e = new obix.Enum();
      // Tags are unescaped here, the reverse of the escaping in makeEnumRange.
      e.set(SlotPath.unescape(((BIEnum)val).getEnum().getTag()));
      obj = e;
    }
    else obj = new Str(null, val.toString());
    obj.setNull(isNull);
    return obj;
  }

  /** The true and false texts of the bool range at the uri. */
  public BFacets makeBoolRange(Uri uri)
  {
    Obj[] kids = obixRead(uri).list();
    // With fewer than two items the default boolean facets are used.
    if (kids.length < 2) return BFacets.makeBoolean();
    // The first item's name is the true text, the second the false text.
    return BFacets.makeBoolean(kids[0].getName(), kids[1].getName());
  }

  /**
   * The enum range of the obix:Range at the uri: its items' names are the
   * tags, in order from ordinal 0; the standard weekday and month ranges are
   * the runtime's own.
   */
  public BEnumRange makeEnumRange(Uri uri)
  {
    // Weekday and month ranges are not read from the server.
    if (uri.get().equals("obix:Weekday")) return BWeekday.sunday.getRange();
    if (uri.get().equals("obix:Month")) return BMonth.january.getRange();
    Obj[] kids = obixRead(uri).list();
    int[] ordinals = new int[kids.length];
    String[] tags = new String[kids.length];
    for (int i = 0; i < kids.length; ++i)
    {
      // Ordinals are the items' positions; names are escaped so they are valid tags.
      ordinals[i] = i;
      tags[i] = SlotPath.escape(kids[i].getName());
    }
    return BEnumRange.make(ordinals, tags);
  }

  /** The unit of the uri: a unit of the unit database named by the uri's last name. */
  public BUnit makeUnits(Uri uri)
  {
    String s = uri.get();
    // A trailing slash is dropped first, so ".../units/meter/" still names "meter"; an unknown
    // name gives BUnit.NULL, never null.
    if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    BUnit unit = BUnit.getUnit(s.substring(s.lastIndexOf('/') + 1));
    return unit == null ? BUnit.NULL : unit;
  }

  private static BEnum makeEnum(String tag, BFacets facets)
  {
    BEnumRange range = facets == null ? null : (BEnumRange)facets.get("range");
    String esc = SlotPath.escape(tag);
    // A tag the range knows returns that entry; a numeric tag is taken as an ordinal of the range.
    if (range != null && range.isTag(esc)) return range.get(esc);
    if (range != null)
    {
      try { return BDynamicEnum.make(Integer.parseInt(tag), range); }
      catch (NumberFormatException e) { /* a tag the range does not know */ }
    }
    // Otherwise the tag gets a one-entry range of its own with ordinal -1.
    return BDynamicEnum.make(-1, BEnumRange.make(new int[] { -1 }, new String[] { esc }));
  }

  private static int statusBits(String status)
  {
    if (status == null) return 0;
    switch (status)
    {
      case "disabled": return BStatus.DISABLED;
      case "fault": return BStatus.FAULT;
      case "down": return BStatus.DOWN;
      case "alarm": return BStatus.ALARM;
      case "stale": return BStatus.STALE;
      case "overridden": return BStatus.OVERRIDDEN;
      case "unacked": return BStatus.UNACKED_ALARM;
      // "unackedAlarm" sets both alarm bits, while "unacked" sets only the unacked bit; an unknown
      // status sets none.
      case "unackedAlarm": return BStatus.ALARM | BStatus.UNACKED_ALARM;
      default: return 0;
    }
  }

  public String toString(Context cx) { return "ObixClient:" + getName(); }

  static final Uri LOBBY = new Uri("obix:Lobby");
  static final String UNITS = "obix:units/";

  private ObixSession session;
  private Boolean tridiumServer;
}

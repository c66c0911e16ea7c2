package javax.baja.history;

import com.tridium.fox.sys.NiagaraStation;
import com.tridium.history.BHistoryDeltaQuery;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The "history" ord scheme.  Queries are resolved against a
 * BHistorySpace and may select a history folder path, the
 * space itself, a device, or a history (optionally limited
 * to a time range or as a delta query).
 * <p>
 * A device name of '^' means the space's own device; '@' means
 * the station name of the nearest NiagaraStation above the base.
 */
public class BHistoryScheme
  extends BSpaceScheme
{

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  /**
   * Singleton instance.
   */
  public static final BHistoryScheme INSTANCE = new BHistoryScheme();

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Subclass constructor.
   */
  protected BHistoryScheme()
  {
    super("history");
  }

////////////////////////////////////////////////////////////////
// BSpaceScheme
////////////////////////////////////////////////////////////////

  /**
   * The space type this scheme resolves against.
   */
  public Type getSpaceType()
  {
    return BHistorySpace.TYPE;
  }

  /**
   * Parse the query component into a HistoryQuery.
   */
  public OrdQuery parse(String q)
  {
    return new HistoryQuery(getId(), q);
  }

////////////////////////////////////////////////////////////////
// Resolution
////////////////////////////////////////////////////////////////

  /**
   * Given a base target which we resolving relative to, a
   * Query instance parsed by this scheme, and a resolved
   * BSpace for that Query, return a new OrdTarget.  Throws
   * UnresolvedException if a history cannot be resolved.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery q, BSpace s)
  {
    HistoryQuery    query = (HistoryQuery)q;
    BHistorySpace   hsp   = (BHistorySpace)s;

    if (query.isHistoryFolderQuery())
    {
      /* The History Space may contain a special device that is used exclusively for specifying a history
         folder hierarchy; the folder path is walked one nav child at a time, each child being looked up
         by the accumulated "history://" path.
      */

      BINavNode nzDevice = null;
      String[] hfp = query.getHistoryFolderPath();

      if ((hfp != null) && (hfp.length > 0))
      {
        StringBuffer qBuffer = new StringBuffer();
        int ixFolder = 0;

        // start at top of history folder hierarchy with the first folder
        qBuffer.append("history://").append(hfp[ixFolder]);
        nzDevice = hsp.getNavChild(qBuffer.toString());

        // The walk stops at the first missing folder, leaving nzDevice null, so the target then
        // wraps null instead of throwing.
        for (ixFolder = 1; (nzDevice != null) && (ixFolder < hfp.length); ixFolder++)
        {
          // traverse down the history folder hierachy one folder at a time
          qBuffer.append("/").append(hfp[ixFolder]);
          nzDevice = nzDevice.getNavChild(qBuffer.toString());
        }
      }

      // An empty or absent folder path also yields a target around null.
      return new OrdTarget(base, (BObject)nzDevice);

    }
    else
    {
      if (query.isSpaceQuery()) return new OrdTarget(base, hsp);

      // devices
      if (query.isDeviceQuery())
      {
        // Resolve device
        String devId = query.getDeviceName();
        // '^' means the space's own device name.
        if (devId.equals("^"))
        {
          devId = hsp.getDeviceName();
        }
        else if (devId.equals("@"))
        {
          BObject linkedTo = base.get();
          // If the base is not complex, or no NiagaraStation is found up the parent chain, devId
          // stays as the literal "@".
          if (linkedTo.isComplex())
          {
            BComplex comp = (BComplex)linkedTo;
            while(comp != null)
            {
              if (comp instanceof NiagaraStation)
              {
                devId = ((NiagaraStation)comp).getStationName();
                break;
              }
              else
              {
                comp = comp.getParent();
              }
            }
          }
        }
        return new OrdTarget(base, (BObject)hsp.getDevice(devId));
      }

      // Resolve id
      String devId = query.getDeviceName();
      String hisn  = query.getHistoryName();

      // This is the same '^' and '@' device substitution as the device branch above, applied
      // before the history id is built.
      if (devId.equals("^"))
      {
        devId = hsp.getDeviceName();
      }
      else if (devId.equals("@"))
      {
        BObject linkedTo = base.get();
        if (linkedTo.isComplex())
        {
          BComplex comp = (BComplex)linkedTo;
          while(comp != null)
          {
            if (comp instanceof NiagaraStation)
            {
              devId = ((NiagaraStation)comp).getStationName();
              break;
            }
            else
            {
              comp = comp.getParent();
            }
          }
        }
      }

      BHistoryId hi = BHistoryId.make(devId, hisn);

      // resolve histories
      try
      {
        // Every failure from here on, including a missing history or time zone config, is rethrown
        // as UnresolvedException with the id attached.
        BIHistory target = hsp.resolveHistory(hi);
        if (query.hasTimeRange())
        {
          // "now" is taken in the history's own time zone, so relative ranges are computed against
          // that zone.
          BAbsTime now = BAbsTime.make(System.currentTimeMillis(), target.getConfig().getTimeZone());
          BAbsTime start = query.getStartTime(now);
          BAbsTime end   = query.getEndTime(now);

          BObject result = null;
          // With a time range, a delta query is bounded by start and end. Without one, the delta
          // query below gets null bounds.
          if (query.isDelta())
            result = new BHistoryDeltaQuery(target, start, end);
          else
            result = (BObject)target.timeQuery(start, end);

          return new OrdTarget(base, result);
        }
        else if (query.isDelta())
        {
          BHistoryDeltaQuery result = new BHistoryDeltaQuery(target, null, null);

          return new OrdTarget(base, result);
        }
        else
        {
          return new OrdTarget(base, (BObject)target);
        }
      }
      catch(Exception e)
      {
        throw new UnresolvedException("Cannot resolve history: " + hi, e);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryScheme.class);

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  /**
   * Load a class by name; unless isArray is set, the
   * component type of the named array class is returned.
   */
  static Class loadClass(String className, boolean isArray)
  {
    try
    {
      Class clazz = Class.forName(className);
      if (!isArray) clazz = clazz.getComponentType();
      return clazz;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

}

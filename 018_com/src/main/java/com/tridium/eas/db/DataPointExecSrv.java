package com.tridium.eas.db;

import com.tridium.eas.BEasService;
import com.tridium.eas.EasDatabase;
import com.tridium.eas.api.DPNormInfo;
import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DataPointExec;
import com.tridium.eas.api.DataSample;
import com.tridium.eas.api.DataSummaryElement;
import com.tridium.eas.api.DayOfWeek;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ExceptionSummary;
import com.tridium.eas.api.ExceptionSummaryData;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.RegularTimeParameters;
import com.tridium.eas.api.RestorationMethod;
import com.tridium.eas.api.RollupMethod;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.SiteSummary;
import com.tridium.eas.api.TSDataFloat;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.util.BoolArray;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Cursor;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * The server's data points: their records in the DATA_POINT table (with their group links in
 * STATIC_DP_GROUP), and their readings, which are the records of the station history named as the
 * point. A point's station, value type, unit and time zone are those of its history.
 *
 * Readings are restored into regular intervals as the restoration method says: summed for
 * consumption (a cumulative meter reading gives the difference to the one before, spread over the
 * intervals it covers), the maximum for demand, the average for other readings, the last value
 * when none; an interval without a reading takes the value of the one before and is invalid. The
 * summaries roll the restored series up by day of week and time of day.
 */
public class DataPointExecSrv implements DataPointExec
{
  public DataPointExecSrv(EasSession session, EasDatabase db)
  {
    this.session = session;
    this.easDb = db;
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  private static final String COLUMNS =
    "ID, NAME, DESCR, FLAGS, RC_TYPE, RC_SUBTYPE, MAIN, GROUP_ID, METER_ID, FLOORAREA_VUNIT, FLOORAREA_VALUE";

  /**
   * Table names are qualified with the EAS schema through the database-specific naming, so the
   * same SQL serves each supported database.
   */
  private String table(String name)
  {
    return easDb.getDBSpecific().getFullTableName("EAS", name);
  }

  /**
   * The points of DATA_POINT whose rows match the condition, its values given in order.
   */
  private Vector select(String where, Object[] values)
  {
    Vector v = new Vector();
    Connection c = easDb.getConnection();
    PreparedStatement ps = null;
    String sql = "select " + COLUMNS + " from DATA_POINT";
    try
    {
      // The condition's ? placeholders take the values in order.
      sql = "select " + COLUMNS + " from " + table("DATA_POINT") + (where == null ? "" : " where " + where);
      ps = c.prepareStatement(sql);
      bind(ps, values);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) v.addElement(toDataPoint(rs));
      rs.close();
    }
    catch (Exception e)
    {
      // A failed query is only logged; the caller gets the points read before the failure,
      // possibly none.
      BEasService.log.error(sql, e);
    }
    finally
    {
      close(ps);
      // The connection is handed back on every path, failure included.
      easDb.freeConnection(c);
    }
    return v;
  }

  /**
   * Runs an update with the values; the number of rows changed, or -1 when it fails.
   */
  private int update(String sql, Object[] values)
  {
    Connection c = easDb.getConnection();
    PreparedStatement ps = null;
    try
    {
      ps = c.prepareStatement(sql);
      bind(ps, values);
      return ps.executeUpdate();
    }
    catch (Exception e)
    {
      BEasService.log.error(sql, e);
      return -1;
    }
    finally
    {
      close(ps);
      easDb.freeConnection(c);
    }
  }

  private static void bind(PreparedStatement ps, Object[] values)
    throws SQLException
  {
    // Null values mean no parameters; JDBC parameter indexes start at 1.
    for (int i = 0; values != null && i < values.length; i++)
      ps.setObject(i + 1, values[i]);
  }

  private static void close(PreparedStatement ps)
  {
    // A failure to close is ignored so it cannot replace the result or the original error.
    if (ps != null) try { ps.close(); } catch (SQLException e) { }
  }

  private DataPoint toDataPoint(ResultSet rs)
    throws Exception
  {
    int id = rs.getInt(1);
    String name = rs.getString(2);
    int meterId = rs.getInt(9);
    // getInt reads a NULL METER_ID as 0, so it is mapped to -1, the value meterOrNull writes back
    // as NULL.
    if (rs.wasNull()) meterId = -1;
    BIHistory log = easDb.getLog(name);
    String station = "";
    String vtype = "misc";
    String vunit = "null";
    String tz = "GMT";
    // Without a history of its name the point still loads, with station "", value type "misc",
    // unit "null" and zone "GMT".
    if (log != null)
    {
      BHistoryConfig config = log.getConfig();
      station = config.getId().getDeviceName();
      // Boolean and enum histories are both reported as "boolean".
      vtype = isMultistate(log) ? "boolean" : "float";
      vunit = logUnit(log).getUnitName();
      tz = config.getTimeZone().getId();
    }
    // MAIN is true only when stored as 1.
    return DataPoint.get(id, name, station, rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getInt(6),
      rs.getInt(7) == 1, vtype, vunit, Site.getSite(rs.getInt(8), session), meterId,
      rs.getString(10), rs.getDouble(11), tz, true);
  }

  public Vector getGroupDataPoints(int grp_id)
  {
    return select("ID in (select DP_ID from " + table("STATIC_DP_GROUP") + " where GROUP_ID=?)",
                  new Object[] { new Integer(grp_id) });
  }

  public Vector getAllDataPointNames()
  {
    Vector names = new Vector();
    Vector all = select(null, null);
    for (int i = 0; i < all.size(); i++) names.addElement(((DataPoint)all.elementAt(i)).getName());
    return names;
  }

  /** The points of the site. */
  public Vector getDataPoints(int index)
  {
    // Sites are kept in the GROUP_ID column, as create and update write them.
    return select("GROUP_ID=?", new Object[] { new Integer(index) });
  }

  public Vector getDataPoints(Site site)
  {
    return getDataPoints(site.getId());
  }

  public Vector getMeterDPs(int index)
  {
    return select("METER_ID=?", new Object[] { new Integer(index) });
  }

  public Vector getMeterDPs(Meter meter)
  {
    return getMeterDPs(meter.getId());
  }

  public DataPoint load(int index)
  {
    Vector v = select("ID=?", new Object[] { new Integer(index) });
    return v.isEmpty() ? null : (DataPoint)v.elementAt(0);
  }

  /**
   * The points named in the list (names separated by ';' or ','), in its order; names that are
   * not points are left out.
   */
  public Vector getDataPoints(String points)
  {
    Vector v = new Vector();
    // Empty tokens never occur between consecutive separators; a name listed twice yields its
    // point twice, one query per name.
    StringTokenizer st = new StringTokenizer(points, ";,");
    while (st.hasMoreTokens())
    {
      Vector found = select("NAME=?", new Object[] { st.nextToken().trim() });
      // Only the first row with the name is taken.
      if (!found.isEmpty()) v.addElement(found.elementAt(0));
    }
    return v;
  }

  public boolean isMultistate(String dpName)
  {
    return isMultistate(easDb.getLog(dpName));
  }

  private static boolean isMultistate(BIHistory log)
  {
    if (log == null) return false;
    String type = log.getRecordType().getTypeName();
    return type.equals("BooleanTrendRecord") || type.equals("EnumTrendRecord");
  }

  public int getAvailableLicensedDataPointCount()
  {
    // This is negative when more points exist than are licensed.
    return easDb.getService().getLicensedDataPointCount() - easDb.getDataPointCount();
  }

  public int remGroupLink(int dpid, int grpid)
  {
    return update("delete from " + table("STATIC_DP_GROUP") + " where GROUP_ID=? and DP_ID=?",
                  new Object[] { new Integer(grpid), new Integer(dpid) });
  }

  public int addGroupLink(int dpid, int grpid)
  {
    return update("insert into " + table("STATIC_DP_GROUP") + " (GROUP_ID, DP_ID) values (?,?)",
                  new Object[] { new Integer(grpid), new Integer(dpid) });
  }

  /**
   * Adds the row of a new point (its station, value type, unit and time zone are its history's);
   * the new id, or -1 when it cannot be added.
   */
  public int create(String name, String station_name, String descr, int flags, int rc_type, int rc_subtype, boolean is_main, String vtype, String vunit, int site, int meter, String floorarea_vunit, double floorarea_value, String time_zone)
  {
    // The id is taken before the insert; when the insert fails, -1 is returned instead of it.
    int id = easDb.getNewId();
    // station_name, vtype, vunit and time_zone are not stored; STATION_ID is written as 0 and
    // toDataPoint takes these from the history.
    int rows = update("insert into " + table("DATA_POINT") + " (ID, NAME, DESCR, STATION_ID, GROUP_ID, METER_ID, " +
      "RC_TYPE, RC_SUBTYPE, MAIN, FLOORAREA_VUNIT, FLOORAREA_VALUE, FLAGS) values (?,?,?,?,?,?,?,?,?,?,?,?)",
      new Object[] { new Integer(id), name, descr, new Integer(0), new Integer(site), meterOrNull(meter),
        new Integer(rc_type), new Integer(rc_subtype), new Integer(is_main ? 1 : 0), floorarea_vunit,
        new Double(floorarea_value), new Integer(flags) });
    // Exactly one inserted row counts as success.
    return rows == 1 ? id : -1;
  }

  /** 0 when the row is updated, -1 otherwise. */
  public int update(int dpid, String name, String station_name, String descr, int flags, int rc_type, int rc_subtype, boolean is_main, String vtype, String vunit, int site, int meter, String floorarea_vunit, double floorarea_value, String time_zone)
  {
    int rows = update("update " + table("DATA_POINT") + " set NAME=?, DESCR=?, GROUP_ID=?, METER_ID=?, RC_TYPE=?, " +
      "RC_SUBTYPE=?, MAIN=?, FLOORAREA_VUNIT=?, FLOORAREA_VALUE=?, FLAGS=? where ID=?",
      new Object[] { name, descr, new Integer(site), meterOrNull(meter), new Integer(rc_type), new Integer(rc_subtype),
        new Integer(is_main ? 1 : 0), floorarea_vunit, new Double(floorarea_value), new Integer(flags), new Integer(dpid) });
    return rows == 1 ? 0 : -1;
  }

  private static Object meterOrNull(int meter)
  {
    return meter == -1 ? null : new Integer(meter);
  }

  /** Removes the point and its group links; 0 when the point is removed, -1 otherwise. */
  public int erase(int dpid, String name)
  {
    // The links are removed first, even when no row has both the id and the name and the point
    // itself stays.
    update("delete from " + table("STATIC_DP_GROUP") + " where DP_ID=?", new Object[] { new Integer(dpid) });
    int rows = update("delete from " + table("DATA_POINT") + " where ID=? and NAME=?",
                      new Object[] { new Integer(dpid), name });
    return rows == 1 ? 0 : -1;
  }

////////////////////////////////////////////////////////////////
// Readings
////////////////////////////////////////////////////////////////

  private static BUnit logUnit(BIHistory log)
  {
    try
    {
      // Any failure reading the facets gives BUnit.NULL, which convert treats as no conversion.
      BFacets facets = (BFacets)log.getConfig().get("valueFacets");
      BUnit unit = (BUnit)facets.get("units", BUnit.NULL);
      if (unit != null) return unit;
    }
    catch (Exception e)
    {
    }
    return BUnit.NULL;
  }

  private BIHistory history(String name)
    throws EasException
  {
    BIHistory log = easDb.getLog(name);
    // A missing history is an error here rather than a null, so every reading path fails the same
    // way.
    if (log == null) throw new EasException("No history " + name);
    return log;
  }

  /**
   * The readings of the log from start to end (millis), in its unit.
   */
  private DataSample[] readings(BIHistory log, long start, long end)
    throws EasException
  {
    Vector v = new Vector();
    try
    {
      Cursor c = log.timeQuery(BAbsTime.make(start), BAbsTime.make(end)).cursor();
      while (c.next())
      {
        BHistoryRecord r = (BHistoryRecord)c.get();
        double value;
        // Booleans read as 1 or 0 and enums as their ordinal; records of other types are skipped.
        if (r instanceof BNumericTrendRecord) value = ((BNumericTrendRecord)r).getValue();
        else if (r instanceof BBooleanTrendRecord) value = ((BBooleanTrendRecord)r).getValue() ? 1 : 0;
        else if (r instanceof BEnumTrendRecord) value = ((BEnumTrendRecord)r).getValue().getOrdinal();
        else continue;
        // Records without a trend status carry status 0.
        int status = (r instanceof BTrendRecord) ? ((BTrendRecord)r).getStatus().getBits() : 0;
        v.addElement(new DataSample(r.getTimestamp().getMillis(), value, status));
      }
    }
    catch (Exception e)
    {
      throw new EasException("Cannot read " + log.getId() + ": " + e);
    }
    DataSample[] samples = new DataSample[v.size()];
    v.copyInto(samples);
    return samples;
  }

  private static double convert(double value, BUnit from, BUnit to)
  {
    // A missing, null, equal or unconvertible unit returns the value unchanged, so such readings
    // pass through in the log's unit.
    if (to == null || from == null || from.isNull() || to.isNull() || from.equals(to) || !from.isConvertible(to))
      return value;
    return from.convertTo(to, value);
  }

  public DataSample[] getRawData(String dpName, EasLocalTime first, EasLocalTime last, BTimeZone timeZone, BUnit unit)
    throws EasException
  {
    BIHistory log = history(dpName);
    BUnit from = logUnit(log);
    DataSample[] samples = readings(log, first.getTimestamp(timeZone), last.getTimestamp(timeZone));
    for (int i = 0; i < samples.length; i++)
      samples[i] = new DataSample(samples[i].getTime(), convert(samples[i].getDouble(), from, unit), samples[i].getStatus());
    return samples;
  }

  /**
   * The log of the point restored into the intervals from first to last, in the unit.
   */
  TSDataFloat restore(String dpName, EasLocalTime first, EasLocalTime last, BTimeZone tz,
                      RestorationMethod method, BUnit unit, TimeInterval interval)
    throws EasException
  {
    BIHistory log = history(dpName);
    RegularTimeParameters params = new RegularTimeParameters(first, last, interval, tz);
    // A negative size is clamped to 0 so the arrays below can always be made.
    int size = Math.max(params.getSize(), 0);
    long start = first.getTimestamp(tz);
    long end = last.getTimestamp(tz);
    boolean sum = method.equals(RestorationMethod.SUM);
    boolean delta = sum && easDb.requiresDeltaQuery(log);
    // a reading of consumption is that of the time since the reading before (the difference of
    // two cumulative readings); the readings around the range give the first and last of it
    DataSample[] samples = readings(log, sum ? start - TimeInterval.MILLIS_IN_DAY : start,
                                    sum ? end + TimeInterval.MILLIS_IN_DAY : end);
    BUnit from = logUnit(log);

    double[] data = new double[size];
    int[] counts = new int[size];
    double previous = Double.NaN;
    long previousTime = Long.MIN_VALUE;
    for (int i = 0; i < samples.length; i++)
    {
      DataSample s = samples[i];
      // An invalid reading is dropped entirely and does not become the previous reading either.
      if (!s.isValid()) continue;
      double value = convert(s.getDouble(), from, unit);
      long time = s.getTime();
      if (sum)
      {
        // With delta the first amount uses the NaN previous value, which is why that reading is
        // skipped below; without delta each reading is an amount itself.
        double amount = delta ? value - previous : value;
        boolean firstReading = previousTime == Long.MIN_VALUE;
        long since = previousTime;
        previous = value;
        previousTime = time;
        // The first cumulative reading only sets the starting level.
        if (delta && firstReading) continue;
        // the reading is spread evenly over the intervals from the one after the reading before
        // to the one it ends, those in the range taking their share
        int to = bucket(params, interval, start, time - 1);
        // With 15-minute intervals, a previous reading at 00:10 (index 0) and one at 00:45 (index
        // 2) worth 30 give 10 to each of indexes 0, 1 and 2.
        int fromIndex = firstReading ? to : bucket(params, interval, start, since);
        double share = amount / (to - fromIndex + 1);
        // The amount is split before clipping to the range, so the shares of intervals outside it
        // are dropped rather than moved inside.
        for (int k = Math.max(0, fromIndex); k <= Math.min(size - 1, to); k++) { data[k] += share; counts[k]++; }
        continue;
      }
      // Readings after the range fall out through index returning -1.
      if (time < start) continue;
      int k = index(params, time - start, size);
      if (k < 0) continue;
      switch (method.getId())
      {
        case RestorationMethod.AVG_ID:
          data[k] += value;
          break;
        case RestorationMethod.MAX_ID:
          // The first reading of an interval sets its maximum, so all-negative readings still give
          // the right result.
          data[k] = counts[k] == 0 ? value : Math.max(data[k], value);
          break;
        default:
          // With neither AVG nor MAX, the last reading in the interval wins.
          data[k] = value;
      }
      counts[k]++;
    }

    BoolArray valid = new BoolArray(size);
    valid.setAll(false);
    for (int k = 0; k < size; k++)
    {
      if (counts[k] > 0)
      {
        valid.sett(k);
        // AVG holds a running sum until here, where it becomes the mean.
        if (method.getId() == RestorationMethod.AVG_ID) data[k] /= counts[k];
      }
      // an interval without readings keeps the level of the one before, but a sum is 0
      else if (k > 0 && !sum) data[k] = data[k - 1];
    }
    return new TSDataFloat(params, unit, data, valid);
  }

  /**
   * The interval that holds the time, counted from the start (negative before it).
   */
  private static int bucket(RegularTimeParameters params, TimeInterval interval, long start, long time)
  {
    int unit = interval.getUnit();
    if (unit != TimeInterval.INTERVAL_MONTH && unit != TimeInterval.INTERVAL_YEAR)
      return (int)Math.floorDiv(time - start, interval.getMilliseconds());
    // Months and years vary in length, so the parameters place the time; anything before the start
    // is -1.
    return time < start ? -1 : params.getIndexByOffset(time - start);
  }

  private static int index(RegularTimeParameters params, long offset, int size)
  {
    int k = params.getIndexByOffset(offset);
    return (k >= 0 && k < size) ? k : -1;
  }

  public double getTotal(String name, EasLocalTime first, EasLocalTime last, BTimeZone timeZone)
  {
    try
    {
      BUnit unit = logUnit(history(name));
      // Totals are always restored at 15 minutes in the log's unit, adding valid intervals only;
      // on failure 0 is returned, the same as no consumption.
      TSDataFloat data = restore(name, first, last, timeZone, RestorationMethod.SUM, unit, TimeInterval.INTERVAL_15_MINUTES);
      double total = 0;
      for (int i = 0; i < data.getSize(); i++)
        if (data.isValid(i)) total += data.getDouble(i);
      return total;
    }
    catch (EasException e)
    {
      BEasService.log.error("Cannot total " + name, e);
      return 0;
    }
  }

  public TSDataFloat getData(String dpName, EasLocalTime first, EasLocalTime last, BTimeZone timeZone, RestorationMethod method, BUnit unit, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP)
    throws EasException
  {
    TSDataFloat data = restore(dpName, first, last, timeZone, method, unit, interval);
    // Cleansing comes before normalization, so outliers are judged on the point's own values.
    if (dataCleanse) data = cleanse(data, cleanseFlag, cleanseCutoff);
    if (dpNormalization && normalizeDP != null) data = normalizeBy(data, normalizeDP, first, last, timeZone, interval);
    return data;
  }

  /**
   * Readings that differ from the mean of their neighbours (window readings each side) by more
   * than the cutoff percent of it become invalid.
   */
  static TSDataFloat cleanse(TSDataFloat data, int window, double cutoffPercent)
  {
    int size = data.getSize();
    double[] values = new double[size];
    BoolArray valid = new BoolArray(size);
    valid.setAll(false);
    for (int i = 0; i < size; i++)
    {
      values[i] = data.getDouble(i);
      if (!data.isValid(i)) continue;
      double sum = 0;
      int n = 0;
      for (int j = Math.max(0, i - window); j <= Math.min(size - 1, i + window); j++)
        if (j != i && data.isValid(j)) { sum += data.getDouble(j); n++; }
      double mean = n == 0 ? values[i] : sum / n;
      // With window 1, neighbours 10 and 12 give mean 11; at a cutoff of 20 the band is 2.2, so 14
      // becomes invalid and 12.5 stays valid.
      valid.set(Math.abs(values[i] - mean) <= Math.abs(mean) * cutoffPercent / 100.0, i);
    }
    return new TSDataFloat(data.getTimeParameters(), data.getValueUnit(), values, valid);
  }

  /**
   * The values divided by those of the normalizing point (its average in each interval); an
   * interval where it is 0 or unknown is invalid.
   */
  private TSDataFloat normalizeBy(TSDataFloat data, DataPoint normalizer, EasLocalTime first, EasLocalTime last,
                                  BTimeZone tz, TimeInterval interval)
    throws EasException
  {
    TSDataFloat by = restore(normalizer.getName(), first, last, tz, RestorationMethod.AVG,
                             normalizer.getUnit(), interval);
    // The quotient carries no unit.
    return divide(data, by, BUnit.NULL);
  }

  private static TSDataFloat divide(TSDataFloat data, TSDataFloat by, BUnit unit)
  {
    int size = data.getSize();
    double[] values = new double[size];
    BoolArray valid = new BoolArray(size);
    valid.setAll(false);
    for (int i = 0; i < size; i++)
    {
      // Intervals beyond the divisor's size count as a 0 divisor and so become invalid.
      double d = i < by.getSize() && by.isValid(i) ? by.getDouble(i) : 0;
      // Intervals without a divisor hold 0 in value as well as being invalid.
      values[i] = d == 0 ? 0 : data.getDouble(i) / d;
      valid.set(d != 0 && data.isValid(i), i);
    }
    return new TSDataFloat(data.getTimeParameters(), unit, values, valid);
  }

  /**
   * The values per degree of difference between the mean temperature of each interval (from the
   * temperature log, in its unit) and the normal temperature; an interval at the normal
   * temperature, or without a temperature, is invalid.
   */
  private TSDataFloat normalizeByWeather(TSDataFloat data, String temperatureLog, BUnit temperatureUnit,
                                         double normTemperature, EasLocalTime first, EasLocalTime last,
                                         BTimeZone tz, TimeInterval interval)
    throws EasException
  {
    TSDataFloat t = restore(temperatureLog, first, last, tz, RestorationMethod.AVG, temperatureUnit, interval);
    int size = t.getSize();
    double[] degrees = new double[size];
    // With a normal of 65 and a mean of 70 the interval has 5 degrees; a value of 100 becomes 20
    // per degree.
    for (int i = 0; i < size; i++) degrees[i] = Math.abs(t.getDouble(i) - normTemperature);
    BoolArray valid = new BoolArray(size);
    for (int i = 0; i < size; i++) valid.set(t.isValid(i), i);
    return divide(data, new TSDataFloat(t.getTimeParameters(), temperatureUnit, degrees, valid), data.getValueUnit());
  }

  private static int days(int incl_wdays, int excl_wdays)
  {
    // An excluded day wins over an included one, e.g. included 0b0111 with excluded 0b0010 gives
    // 0b0101.
    return incl_wdays & ~excl_wdays;
  }

  public TSDataSummary getDataSummary(String name, EasLocalTime first, EasLocalTime last, BTimeZone timeZone, RestorationMethod method, int incl_wdays, int excl_wdays, BUnit inUnit, BUnit outUnit, TimeInterval rollupInterval, int cycle, double normCoeff, BUnit normUnit, String temperatureLogName, BUnit temperatureUnit, double normTemperature, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP)
    throws EasException
  {
    // A null output unit falls back to the input unit.
    TSDataFloat data = getData(name, first, last, timeZone, method, outUnit != null ? outUnit : inUnit, interval,
                               dataCleanse, cleanseFlag, cleanseCutoff, dpNormalization, normalizeDP);
    // a coefficient other than 0 or 1 renormalizes the values (by floor area) into normUnit
    if (normCoeff != 0.0 && normCoeff != 1.0) data = scale(data, 1.0 / normCoeff);
    if (temperatureLogName != null)
      data = normalizeByWeather(data, temperatureLogName, temperatureUnit, normTemperature, first, last, timeZone, interval);
    return summarize(data, rollupInterval, days(incl_wdays, excl_wdays), cycle);
  }

  private static TSDataSummary summarize(TSDataFloat data, TimeInterval rollupInterval, int days, int cycle)
  {
    // An empty series gives an empty summary without calling rollup.
    if (data.getSize() == 0) return new TSDataSummary(data.getTimeParameters(), data.getValueUnit(), new DataSummaryElement[0]);
    // The whole day is taken, 0:00 to 24:00, with rollup method 0 and not exclusive.
    TSDataSummary summary = data.rollup(rollupInterval, days, 0, 0, 24, 0, false);
    // A cycle of 1 or less leaves the summary as it is.
    return cycle > 1 ? summary.applyCycle(cycle) : summary;
  }

  private static TSDataFloat scale(TSDataFloat data, double factor)
  {
    int size = data.getSize();
    double[] values = new double[size];
    BoolArray valid = new BoolArray(size);
    for (int i = 0; i < size; i++)
    {
      values[i] = data.getDouble(i) * factor;
      // Invalid values are scaled too; validity is copied unchanged.
      valid.set(data.isValid(i), i);
    }
    return new TSDataFloat(data.getTimeParameters(), data.getValueUnit(), values, valid);
  }

  /**
   * Combines the series interval by interval: summed (method 1), their maximum (2) or their
   * average (others); an interval is valid when one of them is.
   */
  private static TSDataFloat aggregate(TSDataFloat[] series, int method, BUnit unit)
  {
    int size = series.length == 0 ? 0 : series[0].getSize();
    double[] values = new double[size];
    BoolArray valid = new BoolArray(size);
    valid.setAll(false);
    for (int i = 0; i < size; i++)
    {
      // The maximum starts at -Double.MAX_VALUE so series that are all negative still give their
      // largest value.
      double acc = method == 2 ? -Double.MAX_VALUE : 0;
      int n = 0;
      for (int s = 0; s < series.length; s++)
      {
        // A series shorter than the first simply adds nothing to the later intervals.
        if (i >= series[s].getSize() || !series[s].isValid(i)) continue;
        double v = series[s].getDouble(i);
        acc = method == 2 ? Math.max(acc, v) : acc + v;
        n++;
      }
      // An interval where no series is valid stays invalid with value 0.
      if (n == 0) continue;
      values[i] = (method == 1 || method == 2) ? acc : acc / n;
      valid.sett(i);
    }
    return new TSDataFloat(series[0].getTimeParameters(), unit, values, valid);
  }

  public TSDataSummary getAggregatedSummary(String[] dpNames, EasLocalTime first, EasLocalTime last, BTimeZone[] tzs, RestorationMethod method, int incl_wdays, int excl_wdays, TimeInterval rollupInterval, int cycle, double[] coeffs, BUnit[] units, BUnit outputUnit, int aggregationMethod, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP)
  {
    try
    {
      Vector series = new Vector();
      for (int i = 0; i < dpNames.length; i++)
      {
        // Null names are skipped, but tzs and coeffs are still read at the same index i, so the
        // arrays line up by position.
        if (dpNames[i] == null) continue;
        // each point is read in its own zone over the same wall times
        TSDataFloat data = getData(dpNames[i], first, last, tzs[i], method, outputUnit, interval,
                                   dataCleanse, cleanseFlag, cleanseCutoff, dpNormalization, normalizeDP);
        series.addElement(coeffs[i] == 1.0 ? data : scale(data, coeffs[i]));
      }
      // Null means no named points, the same result a failure gives below.
      if (series.isEmpty()) return null;
      TSDataFloat[] all = new TSDataFloat[series.size()];
      series.copyInto(all);
      return summarize(aggregate(all, aggregationMethod, outputUnit), rollupInterval, days(incl_wdays, excl_wdays), cycle);
    }
    catch (EasException e)
    {
      BEasService.log.error("Cannot aggregate", e);
      return null;
    }
  }

  public TSDataSummary getAggregatedSummaryNorm(DPNormInfo[] dpNormInfoList, EasLocalTime first, EasLocalTime last, RestorationMethod method, RollupMethod rollupMethod, BUnit outputUnit, boolean normByFloorArea, BUnit floorAreaUnit, boolean doTemperature, double normTemperature, BUnit temperatureUnit, int incl_wdays, int excl_wdays, TimeInterval rollupInterval, int cycle, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP)
    throws EasException
  {
    if (dpNormInfoList.length == 0) return null;
    TSDataFloat[] all = new TSDataFloat[dpNormInfoList.length];
    for (int i = 0; i < all.length; i++)
    {
      DPNormInfo info = dpNormInfoList[i];
      TSDataFloat data = getData(info.getName(), first, last, info.tz, method, outputUnit, info.getInterval(),
                                 dataCleanse, cleanseFlag, cleanseCutoff, dpNormalization, normalizeDP);
      // A floor area of 0 leaves the values undivided.
      if (normByFloorArea && info.getFloorArea() != 0) data = scale(data, 1.0 / info.getFloorArea());
      if (doTemperature && info.getTemperatureName() != null)
        data = normalizeByWeather(data, info.getTemperatureName(), info.getTemperatureUnit(), normTemperature,
                                  first, last, info.tz, info.getInterval());
      all[i] = data;
    }
    // MAX restoration takes the largest of the points; every other method adds them.
    int aggregation = method.equals(RestorationMethod.MAX) ? 2 : 1;
    return summarize(aggregate(all, aggregation, outputUnit), rollupInterval, days(incl_wdays, excl_wdays), cycle);
  }

  /**
   * The summaries of the sites (ids separated by ','), each over its main (or other) points of the
   * type and subtype, divided by the site's property of that name when one is given; sorted by
   * the fields (negative: descending) and at most nSites of them.
   */
  public SiteSummary[] getRankedSummaries(String points, int rcType, int rcSubType, boolean isMain, int nSites, String category, final int[] categoryIds, EasLocalTime first, EasLocalTime last, int incl_wdays, int excl_wdays, boolean normalized, double temperature, BUnit tUnit, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalizations[], DataPoint normalizeDPs[])
    throws EasException
  {
    Vector summaries = new Vector();
    StringTokenizer st = new StringTokenizer(points, ",");
    // s is the position of the site in the list and indexes dpNormalizations and normalizeDPs.
    for (int s = 0; st.hasMoreTokens(); s++)
    {
      // A site id that is not a number throws NumberFormatException out of this method.
      int siteId = Integer.parseInt(st.nextToken().trim());
      boolean norm = dpNormalizations != null && s < dpNormalizations.length && dpNormalizations[s];
      DataPoint normDP = norm ? normalizeDPs[s] : null;
      Vector dps = getDataPoints(siteId);
      Vector series = new Vector();
      BUnit unit = null;
      for (int i = 0; i < dps.size(); i++)
      {
        DataPoint dp = (DataPoint)dps.elementAt(i);
        if (dp.getRcType() != rcType || dp.getRcSubType() != rcSubType || dp.isMain() != isMain) continue;
        // The first matching point's unit is used for all of the site's points, so the others are
        // converted into it where their units allow.
        if (unit == null) unit = dp.getUnit();
        TSDataFloat data = getData(dp.getName(), first, last, dp.getTimeZone(),
          RestorationMethod.getByRcSubType(dp.getRcSubTypeObj()), unit, interval,
          dataCleanse, cleanseFlag, cleanseCutoff, norm, normDP);
        if (normalized && dp.getTemperatureDP() != null)
          data = normalizeByWeather(data, dp.getTemperatureDP().getName(), tUnit, temperature, first, last,
                                    dp.getTimeZone(), interval);
        series.addElement(data);
      }
      if (series.isEmpty()) continue;
      TSDataFloat[] all = new TSDataFloat[series.size()];
      series.copyInto(all);
      TSDataFloat total = aggregate(all, 1, unit);
      BUnit normUnit = null;
      if (category != null)
      {
        com.tridium.eas.api.Property p = Site.getSite(siteId, session).getProperty(category);
        // A site without the property, or with 0 for it, is left out of the result altogether.
        if (p == null || p.getDouble() == 0) continue;
        total = scale(total, 1.0 / p.getDouble());
        normUnit = p.getUnitObject();
      }
      DataSummaryElement element = new DataSummaryElement();
      DayOfWeek dow = new DayOfWeek(incl_wdays, excl_wdays);
      // The calendar uses the series' zone so the day of week is the local one.
      Calendar cal = Calendar.getInstance((TimeZone)total.getTimeZone().tzSupport());
      for (int i = 0; i < total.getSize(); i++)
      {
        long time = total.getDefaultTime(i);
        cal.setTimeInMillis(time);
        // Excluded days and invalid intervals are both added as not included.
        element.add(total.getDouble(i), time, total.isValid(i) && dow.included(cal));
      }
      element.doFinal();
      summaries.addElement(new SiteSummary(siteId, unit, normUnit, element));
    }
    SiteSummary[] result = new SiteSummary[summaries.size()];
    summaries.copyInto(result);
    // Without category ids the sites keep the order of the list.
    if (categoryIds != null && categoryIds.length > 0)
      Arrays.sort(result, new Comparator()
      {
        public int compare(Object a, Object b)
        {
          return ((SiteSummary)a).compareTo((SiteSummary)b, categoryIds);
        }
      });
    // nSites of 0 or less keeps every site; otherwise the first nSites after sorting are kept.
    if (nSites > 0 && result.length > nSites)
    {
      SiteSummary[] top = new SiteSummary[nSites];
      System.arraycopy(result, 0, top, 0, nSites);
      result = top;
    }
    return result;
  }

////////////////////////////////////////////////////////////////
// Exceptions
////////////////////////////////////////////////////////////////

  /**
   * The observed series (current) is the point's readings rolled up into the rollup intervals of
   * the report period, on the days and hours asked (exclusive: outside those hours). The baseline
   * series is the rollup of the base_len intervals from base_start, repeated over the report
   * period.
   */
  public TSDataFloat getExceptionSeries(String dpName, boolean update, EasLocalTime start, EasLocalTime end, BTimeZone tz, int incl_wdays, int excl_wdays, int start_hour, int start_minute, int end_hour, int end_minute, boolean exclusive, TimeInterval ru, BUnit unit, boolean weather_norm, String temp_log_name, int rollup_method, EasLocalTime base_start, int base_len, RestorationMethod method, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP)
    throws EasException
  {
    TSDataFloat observed = rollup(dpName, start, end, tz, incl_wdays, excl_wdays, start_hour, start_minute,
      end_hour, end_minute, exclusive, ru, unit, weather_norm, temp_log_name, rollup_method, method, interval,
      dataCleanse, cleanseFlag, cleanseCutoff, dpNormalization, normalizeDP);
    // With update only the observed series is wanted and the baseline is not read.
    if (update) return observed;

    // The baseline ends at the start of interval base_len, so with daily rollup and base_len 7 it
    // covers seven days.
    EasLocalTime baseEnd = new EasLocalTime(
      new RegularTimeParameters(base_start, ru, base_len, tz).getDefaultTime(base_len), tz);
    TSDataFloat base = rollup(dpName, base_start, baseEnd, tz, incl_wdays, excl_wdays, start_hour, start_minute,
      end_hour, end_minute, exclusive, ru, unit, weather_norm, temp_log_name, rollup_method, method, interval,
      dataCleanse, cleanseFlag, cleanseCutoff, dpNormalization, normalizeDP);
    int size = observed.getSize();
    // n is at least 1 so the modulo below never divides by 0; an empty baseline leaves every
    // interval invalid.
    int n = Math.max(1, base.getSize());
    double[] values = new double[size];
    BoolArray valid = new BoolArray(size);
    valid.setAll(false);
    for (int i = 0; i < size && base.getSize() > 0; i++)
    {
      // The baseline repeats over the report period: against 7 daily baseline values, day 7 takes
      // value 0 again.
      values[i] = base.getDouble(i % n);
      valid.set(base.isValid(i % n), i);
    }
    return new TSDataFloat(observed.getTimeParameters(), unit, values, valid);
  }

  private TSDataFloat rollup(String dpName, EasLocalTime start, EasLocalTime end, BTimeZone tz, int incl_wdays, int excl_wdays, int start_hour, int start_minute, int end_hour, int end_minute, boolean exclusive, TimeInterval ru, BUnit unit, boolean weather_norm, String temp_log_name, int rollup_method, RestorationMethod method, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP)
    throws EasException
  {
    TSDataFloat data = getData(dpName, start, end, tz, method, unit, interval, dataCleanse, cleanseFlag,
                               cleanseCutoff, dpNormalization, normalizeDP);
    if (weather_norm && temp_log_name != null)
      data = normalizeByWeather(data, temp_log_name, BUnit.getUnit("fahrenheit"), 65.0, start, end, tz, interval);
    // An empty series is returned as it is, without rollup.
    if (data.getSize() == 0) return data;
    return data.rollup(ru, days(incl_wdays, excl_wdays), rollup_method, start_hour, start_minute, end_hour, end_minute, exclusive);
  }

  /**
   * Compares the observed series with the baseline: the difference (a ratio of the baseline with
   * ratio limits) is a violation above the upper limit or below the lower one. With SPC limits the
   * limits are the mean difference plus or minus that many standard deviations of it. The first
   * max_ex violations are listed.
   */
  public ExceptionSummaryData getExceptionSummaryData(String dpName, EasLocalTime start, EasLocalTime end, BTimeZone tz, int incl_wdays, int excl_wdays, int start_hour, int start_minute, int end_hour, int end_minute, boolean update, TimeInterval ru, BUnit unit, boolean weather_norm, String temp_log_name, int rule, EasLocalTime bStart, int bLength, int type, double upper, double lower, int maxConsecutive, int maxTotal, RestorationMethod method, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP)
    throws EasException
  {
    // The first call, with update true, gives the observed series; the second, with false, gives
    // the baseline.
    TSDataFloat observed = getExceptionSeries(dpName, true, start, end, tz, incl_wdays, excl_wdays, start_hour,
      start_minute, end_hour, end_minute, update, ru, unit, weather_norm, temp_log_name, rule, bStart, bLength,
      method, interval, dataCleanse, cleanseFlag, cleanseCutoff, dpNormalization, normalizeDP);
    TSDataFloat baseline = getExceptionSeries(dpName, false, start, end, tz, incl_wdays, excl_wdays, start_hour,
      start_minute, end_hour, end_minute, update, ru, unit, weather_norm, temp_log_name, rule, bStart, bLength,
      method, interval, dataCleanse, cleanseFlag, cleanseCutoff, dpNormalization, normalizeDP);

    ExceptionSummary.ExceptionSummaryLimitType limits = new ExceptionSummary.ExceptionSummaryLimitType(type);
    boolean ratio = limits.hasRatioLimits();
    int size = observed.getSize();
    double[] diff = new double[size];
    boolean[] ok = new boolean[size];
    int count = 0;
    double total = 0, totalDiff = 0, positiveDiff = 0, sum = 0, sum2 = 0;
    for (int i = 0; i < size; i++)
    {
      double o = observed.getDouble(i);
      double b = baseline.getDouble(i);
      // With ratio limits a zero baseline leaves the interval out.
      ok[i] = observed.isValid(i) && baseline.isValid(i) && !(ratio && b == 0);
      if (!ok[i]) continue;
      // With ratio limits an observed 120 against a baseline of 100 gives 0.2.
      diff[i] = ratio ? (o - b) / b : o - b;
      count++;
      total += o;
      // The totals stay in raw differences even when the limits are ratios.
      totalDiff += o - b;
      if (o > b) positiveDiff += o - b;
      sum += diff[i];
      sum2 += diff[i] * diff[i];
    }
    double mean = count == 0 ? 0 : sum / count;
    // This is the sample deviation from running sums, clamped at 0 against rounding: differences 1
    // and 3 give (10 - 16/2) / 1 = 2, so sd is about 1.41.
    double sd = count < 2 ? 0 : Math.sqrt(Math.max(0, (sum2 - sum * sum / count) / (count - 1)));
    double spcUpper = mean + upper * sd;
    // The absolute value lets lower be given with either sign.
    double spcLower = mean - Math.abs(lower) * sd;
    // Both SPC limits are always reported, but each is used only when the limit type asks for it.
    double upLimit = limits.hasUpperLimitSPC() ? spcUpper : upper;
    double lowLimit = limits.hasLowerLimitSPC() ? spcLower : lower;

    int above = 0, below = 0;
    Vector violations = new Vector();
    for (int i = 0; i < size; i++)
    {
      if (!ok[i]) continue;
      boolean isAbove = limits.hasUpperLimits() && diff[i] > upLimit;
      boolean isBelow = limits.hasLowerLimits() && diff[i] < lowLimit;
      if (!isAbove && !isBelow) continue;
      // When both limits are crossed, the interval counts as above.
      if (isAbove) above++;
      else below++;
      // A maxConsecutive of 0 or less lists every violation; otherwise the earliest are listed,
      // while above and below count them all.
      if (violations.size() < maxConsecutive || maxConsecutive <= 0) violations.addElement(new Integer(i));
    }
    int[] list = new int[violations.size()];
    for (int i = 0; i < list.length; i++) list[i] = ((Integer)violations.elementAt(i)).intValue();
    return new ExceptionSummaryData(above, below, list, count, total, totalDiff, positiveDiff, spcUpper, spcLower);
  }

  private final EasSession session;
  private final EasDatabase easDb;
}

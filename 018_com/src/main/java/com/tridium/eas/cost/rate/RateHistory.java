package com.tridium.eas.cost.rate;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.RateLoader;
import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.cost.datatypes.TimePeriods;
import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.util.DBSpecific;
import com.tridium.eas.util.Dbx;
import com.tridium.eas.web.EasCostHandler;
import com.tridium.eas.xml.XmlSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.baja.units.BUnit;

/**
 * The rates of one meter over time: its rate links, kept in the RATE_ATTACHMENTS table under the
 * meter's id (the history is named "meter" and that id). The rates it generates are copies of the
 * linked rates limited to their links' times and billing cycles; computeForInterval prices each on
 * its billing period of a report.
 */
public class RateHistory implements CopySupport, XmlSupport
{
  public static String TYPE = "RateHistory";

  public RateHistory()
  {
  }

  public RateHistory(String name)
  {
    setName(name);
  }

  public Object newCopy()
  {
    // The copy has the same name and a copy of each link.
    RateHistory copy = new RateHistory(getName());
    if (rateLinks != null)
      for (int i = 0; i < rateLinks.length; i++)
        copy.addRateLink((RateLink)rateLinks[i].newCopy());
    return copy;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

////////////////////////////////////////////////////////////////
// Links
////////////////////////////////////////////////////////////////

  public RateLink[] getRateLinks() { return rateLinks; }

  public void setRateLinks(RateLink[] rateLinks) { this.rateLinks = rateLinks; }

  public void addRateLink(RateLink link)
  {
    // A new array is built on every add, so an array got earlier from getRateLinks does not see
    // the added link.
    int n = rateLinks == null ? 0 : rateLinks.length;
    RateLink[] list = new RateLink[n + 1];
    if (n > 0) System.arraycopy(rateLinks, 0, list, 0, n);
    list[n] = link;
    rateLinks = list;
  }

  public void removeRateLink(RateLink link)
  {
    if (rateLinks == null) return;
    for (int i = 0; i < rateLinks.length; i++)
    {
      // Matches by identity, not equals, and removes the first match only. A copy of a link is not
      // removed.
      if (rateLinks[i] == link)
      {
        RateLink[] list = new RateLink[rateLinks.length - 1];
        System.arraycopy(rateLinks, 0, list, 0, i);
        System.arraycopy(rateLinks, i + 1, list, i, rateLinks.length - i - 1);
        rateLinks = list;
        return;
      }
    }
  }

  private RateLink findLink(String rateName)
  {
    if (rateLinks == null) return null;
    for (int i = 0; i < rateLinks.length; i++)
      if (rateLinks[i].getName().equals(rateName)) return rateLinks[i];
    return null;
  }

////////////////////////////////////////////////////////////////
// Rates
////////////////////////////////////////////////////////////////

  /**
   * A copy of each linked rate, in force from its link's start to its end and billed in the
   * link's cycles; links whose rate cannot be loaded give none.
   */
  public Rate[] generateRates()
  {
    // Returns null when there are no links, but an empty array when links exist and none of their
    // rates load.
    if (rateLinks == null) return null;
    Vector rates = new Vector();
    for (int i = 0; i < rateLinks.length; i++)
    {
      Rate rate = null;
      try
      {
        // One loader is built on first use and shared by every history.
        if (rateLoader == null) rateLoader = new EasCostHandler();
        rate = rateLoader.loadRateByName(rateLinks[i].getName());
      }
      catch (Exception e)
      {
        // A rate that fails to load is printed and skipped, so the other links still give rates.
        e.printStackTrace();
      }
      if (rate == null) continue;
      // The link's limits are set on the copy newCopy returns, not on the rate the loader gave.
      rate = (Rate)rate.newCopy();
      rate.setStartTime(rateLinks[i].getStartTime());
      rate.setEndTime(rateLinks[i].getEndTime());
      // The cycle is copied too, so the rate and the link hold separate TimePeriods.
      rate.setBillingCycle((TimePeriods)rateLinks[i].getBillingCycle().newCopy());
      rate.setBillingCycleStart(rateLinks[i].getBillingCycleStart());
      rates.addElement(rate);
    }
    Rate[] list = new Rate[rates.size()];
    rates.copyInto(list);
    return list;
  }

  /** The rates of the last computeForInterval, with their costs. */
  public Rate[] getComputedRates() { return computedRates; }

  /**
   * The billing period named after the rate, or null.
   */
  public static RateBillingPeriod findMatchingRateBillingPeriod(RateBillingPeriod[] periods, String rateName)
  {
    if (periods == null) return null;
    for (int i = 0; i < periods.length; i++)
      if (periods[i] != null && periods[i].getName().equals(rateName)) return periods[i];
    return null;
  }

  /**
   * The start of the rate's billing cycle that begins in the month of the rate period ("Jan2008"),
   * not before the link's start.
   */
  public long computeDefaultStartTime(String rateName, String ratePeriod)
  {
    RateLink link = findLink(rateName);
    long monthStart = monthStart(ratePeriod);
    // With no link, the period starts on the first of its month.
    if (link == null) return monthStart;
    long start = CostTimeUtil.getCycleStart(CostTimeUtil.DEFAULT_TZ, monthStart,
      link.getBillingCycleStart(), link.getBillingCycle(), 0);
    // A cycle that began before the link took effect starts at the link's start instead.
    return Math.max(start, link.getStartTime());
  }

  /**
   * The end of the rate's billing cycle that begins in the month of the rate period, not after
   * the link's end.
   */
  public long computeDefaultEndTime(String rateName, String ratePeriod)
  {
    RateLink link = findLink(rateName);
    long monthStart = monthStart(ratePeriod);
    // With no link, the period runs one calendar month from the first of its month.
    if (link == null)
      return CostTimeUtil.incrementTime(CostTimeUtil.DEFAULT_TZ, monthStart, new TimePeriods(1, CostTimeUtil.MONTH), CostTimeUtil.MONTH);
    long start = CostTimeUtil.getCycleStart(CostTimeUtil.DEFAULT_TZ, monthStart,
      link.getBillingCycleStart(), link.getBillingCycle(), 0);
    long end = CostTimeUtil.getCycleEnd(CostTimeUtil.DEFAULT_TZ, start,
      link.getBillingCycleStart(), link.getBillingCycle(), 0);
    // A negative link end leaves the cycle end unchanged.
    if (link.getEndTime() >= 0) end = Math.min(end, link.getEndTime());
    return end;
  }

  private static long monthStart(String ratePeriod)
  {
    Calendar cal = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
    // clear() zeroes the time fields, so the result is midnight of the 1st in DEFAULT_TZ rather
    // than the current time of day on that date.
    cal.clear();
    // Calendar.set counts months from 0.
    cal.set(Dbx.parseBillCycleYear(ratePeriod), Dbx.parseBillCycleMonth(ratePeriod), 1);
    return cal.getTime().getTime();
  }

  /**
   * Prices the rates of this history for a meter, each on its billing period (the period named
   * after it), when it is in force then. Unless allowFuture is set, periods end at the current
   * time. The other arguments are those of Rate.computeForInterval.
   */
  public void computeForInterval(String ratePeriod, RateBillingPeriod[] periods, Meter meter,
                                 boolean allowFuture, boolean normalizeByFloorArea,
                                 boolean normalizeByWeather, BUnit normalizationUnits,
                                 double normalizationTemperature, boolean dataCleanse,
                                 int dataCleanseWindowSize, double deviationPercent,
                                 boolean genericNormalization, DataPoint normalizeBy)
  {
    compute(ratePeriod, periods, new Meter[] { meter }, allowFuture, normalizeByFloorArea,
            normalizeByWeather, normalizationUnits, normalizationTemperature, dataCleanse,
            dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);
  }

  /**
   * As the other, for a group of meters, whose periods may reach into the future.
   */
  public void computeForInterval(String ratePeriod, RateBillingPeriod[] periods, Meter[] meters,
                                 boolean normalizeByFloorArea, boolean normalizeByWeather,
                                 BUnit normalizationUnits, double normalizationTemperature,
                                 boolean dataCleanse, int dataCleanseWindowSize,
                                 double deviationPercent, boolean genericNormalization,
                                 DataPoint normalizeBy)
  {
    compute(ratePeriod, periods, meters, true, normalizeByFloorArea, normalizeByWeather,
            normalizationUnits, normalizationTemperature, dataCleanse, dataCleanseWindowSize,
            deviationPercent, genericNormalization, normalizeBy);
  }

  private void compute(String ratePeriod, RateBillingPeriod[] periods, Meter[] meters,
                       boolean allowFuture, boolean normalizeByFloorArea,
                       boolean normalizeByWeather, BUnit normalizationUnits,
                       double normalizationTemperature, boolean dataCleanse,
                       int dataCleanseWindowSize, double deviationPercent,
                       boolean genericNormalization, DataPoint normalizeBy)
  {
    Rate[] rates = generateRates();
    // Set before the null check, so a history with no links leaves null from this call rather than
    // an older result.
    computedRates = rates;
    if (rates == null) return;
    long now = System.currentTimeMillis();
    for (int i = 0; i < rates.length; i++)
    {
      RateBillingPeriod period = findMatchingRateBillingPeriod(periods, rates[i].getName());
      if (period == null) continue;
      long start = period.getStartTime();
      // For example, a period ending tomorrow is cut at now, so only its elapsed part is priced.
      long end = allowFuture ? period.getEndTime() : Math.min(period.getEndTime(), now);
      // Periods that are empty or inverted after the cut are skipped, such as one that starts
      // after now when allowFuture is off.
      if (end <= start || !rates[i].isEffective(start, end)) continue;
      // A single meter goes to the one-meter overload; a group goes to the array overload.
      if (meters.length == 1)
        rates[i].computeForInterval(ratePeriod, start, end, meters[0], normalizeByFloorArea,
          normalizeByWeather, normalizationUnits, normalizationTemperature, dataCleanse,
          dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);
      else
        rates[i].computeForInterval(ratePeriod, start, end, meters, normalizeByFloorArea,
          normalizeByWeather, normalizationUnits, normalizationTemperature, dataCleanse,
          dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);
    }
  }

////////////////////////////////////////////////////////////////
// Database
////////////////////////////////////////////////////////////////

  private static final String COLUMNS =
    "RATE_NAME, START_TIME, END_TIME, CYCLE_NUM, CYCLE_UNITS, BILL_START, ACCOUNT, CUST_SERV_REP, " +
    "CUST_SERV_PHONE, CUST_SERV_EMAIL, SALES_REP, SALES_PHONE, SALES_EMAIL";

  /**
   * The history of the meter from its rows of RATE_ATTACHMENTS, links in the order of their
   * start.
   */
  public static RateHistory loadFromRdb(int meterId, Statement stmt, DBSpecific dbs) throws SQLException
  {
    // The history is named with the prefix followed by the meter id.
    RateHistory history = new RateHistory(EasCostHandler.RATE_HISTORY_PREFIX + meterId);
    PreparedStatement ps = stmt.getConnection().prepareStatement(
      "select " + COLUMNS + " from " + dbs.getFullTableName("EAS", "RATE_ATTACHMENTS") +
      " where METER_ID=? order by START_TIME");
    try
    {
      ps.setInt(1, meterId);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        RateLink link = new RateLink(rs.getString(1));
        link.setStartTime(rs.getLong(2));
        link.setEndTime(rs.getLong(3));
        // CYCLE_UNITS is read as a short, as saveToRdb writes it.
        link.setBillingCycle(new TimePeriods(rs.getInt(4), rs.getShort(5)));
        link.setBillingCycleStart(rs.getLong(6));
        link.setAccount(rs.getString(7));
        link.setCustServRep(rs.getString(8));
        link.setCustServRepPhone(rs.getString(9));
        link.setCustServRepEmail(rs.getString(10));
        link.setSalesRep(rs.getString(11));
        link.setSalesRepPhone(rs.getString(12));
        link.setSalesRepEmail(rs.getString(13));
        history.addRateLink(link);
      }
      // If the loop throws, rs is not closed here. Closing ps in finally closes it under JDBC.
      rs.close();
    }
    finally
    {
      ps.close();
    }
    return history;
  }

  /**
   * Replaces the meter's rows of RATE_ATTACHMENTS by the links of this history.
   */
  public void saveToRdb(int meterId, Statement stmt, DBSpecific dbs) throws SQLException
  {
    // Delete and insert are separate statements. If an insert fails, the meter keeps only the rows
    // inserted so far, unless the connection's transaction is rolled back.
    deleteFromRdb(meterId, stmt, dbs);
    // Null links leave the meter with no rows.
    if (rateLinks == null) return;
    PreparedStatement ps = stmt.getConnection().prepareStatement(
      "insert into " + dbs.getFullTableName("EAS", "RATE_ATTACHMENTS") + " (METER_ID, " + COLUMNS +
      ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    try
    {
      for (int i = 0; i < rateLinks.length; i++)
      {
        RateLink link = rateLinks[i];
        ps.setInt(1, meterId);
        ps.setString(2, link.getName());
        ps.setLong(3, link.getStartTime());
        ps.setLong(4, link.getEndTime());
        ps.setInt(5, link.getBillingCycle().getNumber());
        ps.setShort(6, (short)link.getBillingCycle().getTimeUnits());
        ps.setLong(7, link.getBillingCycleStart());
        ps.setString(8, link.getAccount());
        ps.setString(9, link.getCustServRep());
        ps.setString(10, link.getCustServRepPhone());
        ps.setString(11, link.getCustServRepEmail());
        ps.setString(12, link.getSalesRep());
        ps.setString(13, link.getSalesRepPhone());
        ps.setString(14, link.getSalesRepEmail());
        ps.executeUpdate();
      }
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Removes the meter's rows of RATE_ATTACHMENTS.
   */
  public static void deleteFromRdb(int meterId, Statement stmt, DBSpecific dbs) throws SQLException
  {
    PreparedStatement ps = stmt.getConnection().prepareStatement(
      "delete from " + dbs.getFullTableName("EAS", "RATE_ATTACHMENTS") + " where METER_ID=?");
    try
    {
      ps.setInt(1, meterId);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }

////////////////////////////////////////////////////////////////
// XmlSupport
////////////////////////////////////////////////////////////////

  public String getType()
  {
    return TYPE;
  }

  public void addChildObject(XmlSupport xs)
  {
    if (xs instanceof RateLink) addRateLink((RateLink)xs);
  }

  public XmlSupport[] getChildObjects()
  {
    // Returns the array itself, or null when there are no links.
    return rateLinks;
  }

  public String encodeToString()
  {
    return null;
  }

  public void decodeFromString(String s)
  {
  }

  public String toString()
  {
    return getName();
  }

  public String toDebugString()
  {
    StringBuffer buff = new StringBuffer("RateHistory " + getName());
    if (rateLinks != null)
      for (int i = 0; i < rateLinks.length; i++)
        buff.append("\n  ").append(rateLinks[i].toDebugString());
    return buff.toString();
  }

  private static RateLoader rateLoader;

  private String name;
  private RateLink[] rateLinks;
  private Rate[] computedRates;
}

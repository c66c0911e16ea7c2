package com.tridium.eas.test;

import com.tridium.eas.cost.datatypes.DailyRateSchedule;
import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.components.DemandCharge;
import com.tridium.eas.cost.rate.components.FixedFee;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.rate.components.HistoricalRatchet;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.rate.components.ScheduledFeePerUnit;
import com.tridium.eas.cost.rate.components.TwelveMonthRatchet;
import com.tridium.eas.cost.report.AnalyzerAdjustment;
import com.tridium.eas.cost.report.BillCycleResult;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.function.ListPopulation;
import com.tridium.eas.xml.XmlDecoder;
import com.tridium.eas.xml.XmlEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.baja.units.BUnit;

/**
 * The cost job, run in the booted runtime: a time-of-use rate with a customer charge, on-peak
 * (12:00 to 18:00) and off-peak energy, a block above 5000 kWh and a demand charge, stored and read
 * back as the server keeps rates (XML), prices June 2026 of 15 minute readings: 5 kWh a quarter
 * on-peak, 2 off-peak (one reading offline), demand 4 times that with a 45 kW peak on the 10th.
 */
public class CostJobs
{
  public static String priceMonth()
    throws Exception
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.clear();
    c.set(2026, Calendar.JUNE, 1);
    long start = c.getTimeInMillis();
    c.add(Calendar.MONTH, 1);
    long end = c.getTimeInMillis();
    int n = (int)((end - start) / 900000L);

    // energy readings are stamped at the end of their quarter, demand at its start
    ListPopulation energy = new ListPopulation(BUnit.getUnit("kilowatt hour"));
    ListPopulation demand = new ListPopulation(BUnit.getUnit("kilowatt"));
    for (int k = 0; k <= n; k++)
    {
      long mid = start + k * 900000L - 450000L;
      c.setTimeInMillis(mid);
      int hour = c.get(Calendar.HOUR_OF_DAY);
      double kWh = (hour >= 12 && hour < 18) ? 5 : 2;
      boolean offline = c.get(Calendar.DAY_OF_MONTH) == 5 && hour == 3 && c.get(Calendar.MINUTE) == 52;
      energy.add(kWh, !offline);
      c.setTimeInMillis(start + k * 900000L);
      boolean spike = c.get(Calendar.DAY_OF_MONTH) == 10 && c.get(Calendar.HOUR_OF_DAY) == 14 && c.get(Calendar.MINUTE) == 0;
      hour = c.get(Calendar.HOUR_OF_DAY);
      demand.add(spike ? 45 : 4 * ((hour >= 12 && hour < 18) ? 5 : 2));
    }

    Rate built = new Rate("Commercial TOU");
    built.setStartTime(start - 86400000L);
    FixedFee customer = new FixedFee("Customer charge");
    customer.setFee(25);
    built.addRateComponent(customer);
    FlatFeePerUnit onPeak = new FlatFeePerUnit("On-peak energy");
    onPeak.setFee(0.15);
    onPeak.setRateSchedule(new DailyRateSchedule(12, 0, 0, 0, 18, 0, 0, 0));
    built.addRateComponent(onPeak);
    FlatFeePerUnit offPeak = new FlatFeePerUnit("Off-peak energy");
    offPeak.setFee(0.08);
    DailyRateSchedule notOnPeak = new DailyRateSchedule(12, 0, 0, 0, 18, 0, 0, 0);
    notOnPeak.setExclusive(true);
    offPeak.setRateSchedule(notOnPeak);
    built.addRateComponent(offPeak);
    FlatFeePerUnit block = new FlatFeePerUnit("Block above 5000 kWh");
    block.setFee(0.02);
    block.setMinDataValue(5000);
    built.addRateComponent(block);
    DemandCharge peak = new DemandCharge("Demand");
    peak.setFee(12);
    built.addRateComponent(peak);

    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    new XmlEncoder(xml).encodeDocument(built);
    Rate rate = (Rate)new XmlDecoder(new ByteArrayInputStream(xml.toByteArray())).decodeDocument();

    // as the rate prices a meter: each component on the data it applies to
    RawCostData energyData = new RawCostData(energy, start, 15);
    RawCostData demandData = new RawCostData(demand, start, 15);
    StringBuffer s = new StringBuffer();
    double total = 0;
    RateComponent[] parts = rate.getRateComponents();
    for (int i = 0; i < parts.length; i++)
    {
      double cost = parts[i].computeCostForInterval("Jun2026", start, end, energyData, demandData, demandData,
        false, 1, null, null, null, null, null, null);
      total += cost;
      s.append(parts[i].getName()).append('=').append(Math.round(cost * 100) / 100.0).append("; ");
    }
    s.append("units=").append(((FlatFeePerUnit)parts[2]).getCalculatedUnits());
    s.append(" peakTime=").append(((DemandCharge)parts[4]).getPeakTime() == start + (9 * 96 + 56) * 900000L);
    s.append(" total=").append(Math.round(total * 100) / 100.0);
    return s.toString();
  }

  /**
   * A twelve month ratchet at 80% of the peak since its rate began (1 January 2026), billed for
   * June 2026: demand of 50 kW a quarter, 100 kW once in February (in the rate's demand series,
   * which reaches back to the rate's start); then the same ratchet on June's energy readings
   * (5 kWh a quarter); then a historical ratchet at 80% on the same readings.
   */
  public static String ratchet()
    throws Exception
  {
    long jan = time(Calendar.JANUARY, 1), jun = time(Calendar.JUNE, 1), jul = time(Calendar.JULY, 1);
    Rate rate = new Rate("Ratchet rate");
    rate.setStartTime(jan);
    TwelveMonthRatchet ratchet = new TwelveMonthRatchet("Ratchet");
    ratchet.setFee(10);
    ratchet.setPercentage(80);
    ratchet.setInitialPeakStartYear(2000);
    rate.addRateComponent(ratchet);
    RawCostData energy = new RawCostData(quarters(jun, jul, 5, -1), jun, 15);
    RawCostData demand = new RawCostData(quarters(jun, jul, 50, -1), jun, 15);
    RawCostData sinceStart = new RawCostData(quarters(jan, jul, 50, time(Calendar.FEBRUARY, 10)), jan, 15);
    HistoricalRatchet historical = new HistoricalRatchet("Historical");
    historical.setFee(10);
    historical.setPercentage(80);
    rate.addRateComponent(historical);
    StringBuffer s = new StringBuffer();
    RateComponent[] ratchets = { ratchet, historical };
    for (int i = 0; i < ratchets.length; i++)
      for (int data = 1; data >= 0; data--)
      {
        ratchets[i].setApplicableData(data);
        s.append(data == 1 ? (i == 0 ? "" : " ") + ratchets[i].getName() + " demand=" : " energy=")
          .append(ratchets[i].computeCostForInterval("Jun2026", jun, jul, energy, demand, sinceStart, false, 1,
            null, null, null, null, null, null));
      }
    return s.toString();
  }

  /**
   * The share of June 2026, a reset cycle, used at the start of its last daily log interval (30
   * June), whose log end is the reset end (1 July).
   */
  public static String lastLogShare()
  {
    return "share=" + CostTimeUtil.percentOfIntervalUsed(time(Calendar.JUNE, 30), time(Calendar.JUNE, 1),
      time(Calendar.JULY, 1), time(Calendar.JULY, 1));
  }

  /**
   * The adjustments of a bill cycle: a report with the rows of two rates, each a rate row and an
   * energy row whose fee went from 0.10 to 0.20 on 1 May 2026; only the first rate has a billing
   * period (June).
   */
  public static String billCycle()
  {
    ReconciliationReport report = new ReconciliationReport("Meter 1");
    report.addRateBillingPeriod(new RateBillingPeriod("Summer", time(Calendar.JUNE, 1), time(Calendar.JULY, 1)));
    String[] rates = { "Summer", "Winter" };
    for (int i = 0; i < rates.length; i++)
    {
      ScheduledFeePerUnit fee = new ScheduledFeePerUnit("Energy");
      fee.setFee(0.10);
      fee.setNewFee(0.20);
      fee.setTransitionTime(time(Calendar.MAY, 1));
      report.addReconciliationRow(new ReconciliationRow(rates[i]));
      report.addReconciliationRow(new ReconciliationRow(rates[i] + "Energy", rates[i].length(), fee, 0, false, null, null));
    }
    BillCycleResult set = new BillCycleResult("June");
    set.setReconciliations(new ReconciliationReport[] { report }, true);
    BillCycleResult added = new BillCycleResult("June");
    added.addReconciliation(report, true);
    return fees(set) + "| " + fees(added);
  }

  private static String fees(BillCycleResult r)
  {
    StringBuffer s = new StringBuffer();
    AnalyzerAdjustment[] a = r.getAdjustments();
    for (int i = 0; i < a.length; i++)
      if (a[i].getFeeExists()) s.append(a[i].getName()).append('=').append(a[i].getFeePerUnit()).append(' ');
    return s.toString();
  }

  /** Midnight GMT of a day of 2026. */
  private static long time(int month, int day)
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.clear();
    c.set(2026, month, day);
    return c.getTimeInMillis();
  }

  /** A value every quarter hour from start to end, twice that at the quarter of spike. */
  private static ListPopulation quarters(long start, long end, double value, long spike)
  {
    ListPopulation p = new ListPopulation(BUnit.getUnit("kilowatt"));
    for (long t = start; t <= end; t += 900000L) p.add(t == spike ? 2 * value : value);
    return p;
  }
}

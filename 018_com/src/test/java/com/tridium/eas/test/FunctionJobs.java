package com.tridium.eas.test;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.TSDataFloat;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.function.Correlation;
import com.tridium.eas.function.FunctionCache;
import com.tridium.eas.function.LinearFunction;
import com.tridium.eas.function.LinearRegression;
import com.tridium.eas.function.ListPopulation;
import com.tridium.eas.function.Maximum;
import com.tridium.eas.function.Mean;
import com.tridium.eas.function.Minimum;
import com.tridium.eas.function.NormalizeByScalar;
import com.tridium.eas.function.Population;
import com.tridium.eas.function.PopulationSum;
import com.tridium.eas.function.SPCLimitsFunction;
import com.tridium.eas.function.StatXY;
import com.tridium.eas.function.StandardDeviation;
import com.tridium.eas.function.Total;
import com.tridium.eas.function.UnitConvertedPopulation;
import com.tridium.eas.util.CompoundUnitUtil;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * The function job, run in the booted runtime: eight hourly meter readings (kWh, two of them
 * missing while the meter was offline) and the outdoor temperatures of the same hours (celsius).
 */
public class FunctionJobs
{
  /**
   * Eight hourly readings: energy with a validity flag per hour, temperature always valid, both
   * added in the same loop so index i is the same hour in each.
   */
  public static String functionOverReadings()
  {
    BUnit kWh = BUnit.getUnit("kilowatt hour");
    BUnit celsius = BUnit.getUnit("celsius");
    ListPopulation energy = new ListPopulation(kWh);
    ListPopulation temp = new ListPopulation(celsius);
    double[] e = { 10, 12, 0, 14, 16, 18, 20, 0 };
    double[] t = { 20, 22, 23, 24, 26, 28, 30, 31 };
    for (int i = 0; i < e.length; ++i)
    {
      boolean offline = i == 2 || i == 7;
      // The offline hours (2 and 7) keep their zero reading but are added as invalid rather than
      // left out, so energy still holds eight samples beside the eight temperatures.
      energy.add(e[i], !offline);
      temp.add(t[i]);
    }

    // One cache over the energy population alone; each getResults call below applies its function
    // to that population.
    FunctionCache cache = new FunctionCache(energy);
    StringBuffer s = new StringBuffer();
    // With the zeros of hours 2 and 7 marked invalid, the valid readings are 10, 12, 14, 16, 18
    // and 20.
    s.append("total=").append(cache.getResults(new Total()));
    s.append(" mean=").append(cache.getResults(new Mean()));
    s.append(" max=").append(cache.getResults(new Maximum()));
    s.append(" min=").append(cache.getResults(new Minimum()));
    s.append(" stddev=").append(cache.getResults(new StandardDeviation()));

    // The pair is passed in the same order as the correlation below, temperature first.
    LinearFunction fit = LinearRegression.getLinearRegressionFunction(temp, energy);
    s.append(" slope=").append(fit.getSlope()).append(" offset=").append(fit.getOffset());
    // Correlation takes two populations, so it needs its own cache built from both, not the
    // single-population cache above.
    s.append(" r=").append(new FunctionCache(new ListPopulation[] { temp, energy }).getResults(new Correlation()));

    UnitConvertedPopulation f = new UnitConvertedPopulation(temp, BUnit.getUnit("fahrenheit"));
    // Rounded to three decimals to hide floating residue of the conversion; 20 °C gives 68.0.
    s.append(" first=").append(Math.round(f.getSample(0) * 1000) / 1000.0).append(f.getUnit().getSymbol());

    // a mistake the cache checks for: a function of two populations over one
    try
    {
      // The single-population cache is given a two-population function; the expected outcome is an
      // IllegalArgumentException whose message is recorded, and "refused=no" shows it passed.
      cache.getResults(new Correlation());
      s.append(" refused=no");
    }
    catch (IllegalArgumentException x)
    {
      s.append(" refused=").append(x.getMessage());
    }
    return s.toString();
  }

  /**
   * Paired readings x 1..5 and y 2, 4, 5, 4, 5 (slope 0.6, its standard error sqrt(0.8 / 10));
   * meters of 3 and 4 readings summed; readings whose gaps leave one moving range.
   */
  public static String statistics()
  {
    BUnit kWh = BUnit.getUnit("kilowatt hour");
    StatXY xy = new StatXY(new ListPopulation(kWh, new double[] { 1, 2, 3, 4, 5 }),
      new ListPopulation(kWh, new double[] { 2, 4, 5, 4, 5 }));
    StringBuffer s = new StringBuffer();
    // Worked check: means 3 and 4, Sxx 10, Sxy 6, slope 0.6; residuals give SSE 2.4, so s² = 2.4 /
    // 3 = 0.8 and the error is sqrt(0.08), shown as 0.283.
    s.append("se=").append(Math.round(xy.getScalar(StatXY.SLOPE_STANDARD_ERROR) * 1000) / 1000.0);

    // The two meters differ in length (3 and 4 readings), so the result shows how the sum treats
    // the unmatched fourth reading.
    Population sum = PopulationSum.getPopulationSum(new Population[] {
      new ListPopulation(kWh, new double[] { 1, 2, 3 }), new ListPopulation(kWh, new double[] { 10, 20, 30, 40 }) });
    s.append(" sum=");
    // Each sample ends with a space, so no separator is added before "spcMean=".
    for (int i = 0; i < sum.getSize(); i++) s.append(sum.getSample(i)).append(' ');

    ListPopulation gaps = new ListPopulation(kWh);
    double[] v = { 10, 12, 0, 14, 0, 16 };
    // Zeros are marked invalid, leaving 10, 12, 14, 16; only 10 and 12 sit next to each other, so
    // the one moving range is 2.
    for (int i = 0; i < v.length; i++) gaps.add(v[i], v[i] != 0);
    s.append("spcMean=").append(new SPCLimitsFunction(gaps).getMean());
    return s.toString();
  }

  /**
   * Daily readings of 10 kWh in March and April 2026 summed by month; the greatest common
   * interval of a month and a week, and whether a month is a multiple of a week.
   */
  public static String monthsAndWeeks()
  {
    // 61 days fill a 31-day month and a 30-day month from the start; at 10 kWh a day the month
    // sums should be 310 and 300.
    double[] days = new double[61];
    java.util.Arrays.fill(days, 10);
    TSDataFloat daily = new TSDataFloat(new EasLocalTime(2026, 2, 1), BTimeZone.getTimeZone("GMT"),
      new TimeInterval(1, TimeInterval.INTERVAL_DAY), BUnit.getUnit("kilowatt hour"), days);
    TimeInterval month = new TimeInterval(1, TimeInterval.INTERVAL_MONTH);
    TSDataFloat months = daily.rollup(month, -1, 1, 0, 0, 24, 0, false);
    StringBuffer s = new StringBuffer("months=");
    for (int i = 0; i < months.getSize(); i++) s.append(months.getDouble(i)).append(' ');

    TimeInterval week = new TimeInterval(1, TimeInterval.INTERVAL_WEEK);
    // Milliseconds divided by 3600000 to print whole hours; integer division drops any remainder.
    s.append("common=").append(month.getGreatestCommonInterval(week).getMilliseconds() / 3600000).append('h');
    s.append(" multiple=").append(month.isMultipleOf(week));
    return s.toString();
  }

  /**
   * Energy intensities of two sites compared in one unit: 10000 kWh over 10000 ft² (about 929 m²),
   * shown in kWh per m² as the site whose floor area is in m² has it, and 10000 kWh over 1000 m².
   */
  public static String intensities()
  {
    BUnit kWh = BUnit.getUnit("kilowatt hour");
    Population perFoot = NormalizeByScalar.getNormalizedPopulation(10000, BUnit.getUnit("square foot"),
      new ListPopulation(kWh, new double[] { 10000 }));
    Population perMeter = NormalizeByScalar.getNormalizedPopulation(1000, BUnit.getUnit("square meter"),
      new ListPopulation(kWh, new double[] { 10000 }));
    UnitConvertedPopulation shown = new UnitConvertedPopulation(perFoot, perMeter.getUnit());
    return "ft=" + Math.round(shown.getSample(0) * 1000) / 1000.0 + " m=" + perMeter.getSample(0) + " " + shown.getUnit().getSymbol();
  }
}

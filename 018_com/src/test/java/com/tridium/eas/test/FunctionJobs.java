package com.tridium.eas.test;

import com.tridium.eas.function.Correlation;
import com.tridium.eas.function.FunctionCache;
import com.tridium.eas.function.LinearFunction;
import com.tridium.eas.function.LinearRegression;
import com.tridium.eas.function.ListPopulation;
import com.tridium.eas.function.Maximum;
import com.tridium.eas.function.Mean;
import com.tridium.eas.function.Minimum;
import com.tridium.eas.function.StandardDeviation;
import com.tridium.eas.function.Total;
import com.tridium.eas.function.UnitConvertedPopulation;

import javax.baja.units.BUnit;

/**
 * The function job, run in the booted runtime: eight hourly meter readings (kWh, two of them
 * missing while the meter was offline) and the outdoor temperatures of the same hours (celsius).
 */
public class FunctionJobs
{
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
      energy.add(e[i], !offline);
      temp.add(t[i]);
    }

    FunctionCache cache = new FunctionCache(energy);
    StringBuffer s = new StringBuffer();
    s.append("total=").append(cache.getResults(new Total()));
    s.append(" mean=").append(cache.getResults(new Mean()));
    s.append(" max=").append(cache.getResults(new Maximum()));
    s.append(" min=").append(cache.getResults(new Minimum()));
    s.append(" stddev=").append(cache.getResults(new StandardDeviation()));

    LinearFunction fit = LinearRegression.getLinearRegressionFunction(temp, energy);
    s.append(" slope=").append(fit.getSlope()).append(" offset=").append(fit.getOffset());
    s.append(" r=").append(new FunctionCache(new ListPopulation[] { temp, energy }).getResults(new Correlation()));

    UnitConvertedPopulation f = new UnitConvertedPopulation(temp, BUnit.getUnit("fahrenheit"));
    s.append(" first=").append(Math.round(f.getSample(0) * 1000) / 1000.0).append(f.getUnit().getSymbol());

    // a mistake the cache checks for: a function of two populations over one
    try
    {
      cache.getResults(new Correlation());
      s.append(" refused=no");
    }
    catch (IllegalArgumentException x)
    {
      s.append(" refused=").append(x.getMessage());
    }
    return s.toString();
  }
}

package com.tridium.eas.function;

public class Variance implements ScalarFunction
{
  public double getScalar(Parameters parameter)
  {
    return getVariance(parameter.getPopulation(0));
  }

  public static double getVariance(Population p)
  {
    double s = 0.0;
    double s2 = 0.0;
    int n = p.getSize();
    for(int i=n; --i>=0;)
    {
      if (p.isValid(i))
      {
        double v = p.getSample(i);
        s += v;
        s2 += v * v;     
      }
      else n--;
    }
    // n here already excludes invalid samples, so the n-1 denominator uses the valid count.
    return getVariance(p, s, s2, n);
  }
  public  static double getVariance(Population pop, double sum, double sum2, int n)
  {
    // Sample variance from sums, e.g. values 1,2,3: (14 - 36/3) / 2 = 1; n of 1 divides by zero.
    return (sum2 - (sum * sum / n)) / (n-1);
  }
  /**
   * Get variance given sum and sum of squares for a population:
   * <p>
   * variance = sum2/(n-1) - sum/n * sum/(n-1)
   * <p>
   */
  public static double getVariance(Population pop, double sum, double sum2)
  {
    return getVariance(pop, sum, sum2, ValidCount.getValidCount(pop));
  }

  /**
   * Get variance given the mean for a population:<br>
   */
  public static double getVariance(Population pop, double mean)
  {
    double t = 0.0;
    int n = pop.getSize();
    // Two-pass form against a known mean, avoiding the cancellation of the sum-of-squares formula;
    // invalid samples reduce n.
    for(int i=n; --i>=0;)
    {
      if (pop.isValid(i))
      {
        double d = pop.getSample(i)-mean;
        t = t + d * d;
      }
      else n--;
    }
    return t / (n-1);
  }
  /**
   * Get variance given the total for a population
   */
  public static double getVarianceByTotal(Population p, double total)
  {
    return getVariance(p, Mean.getMean(p, total));
  }

  public ParameterMetaData getParameterMetaData()
  {
    return ParameterMetaData.SINGLE_POPULATION;
  }
}

/*
 * Holds the results of an exception summary: counts of violations above and below the limits, a
 * violations array, totals and differences, and the SPC upper and lower limits. It is filled
 * either by the full constructor or field by field through the setters, and each getter returns
 * the stored value unchanged. The fields are protected so that ExceptionSummary, a subclass in the
 * same package, can copy them directly from another instance.
 */
package com.tridium.eas.api;

public class ExceptionSummaryData
{
  public ExceptionSummaryData()
  {
    
  }
  
  /**
   * upLimit and lowLimit become SPC_UpperLimit and SPC_LowerLimit; the violations array is kept by
   * reference.
   */
  public ExceptionSummaryData( int violationsAbove, int violationsBelow, 
                               int[] violations, int totalCount, double total, 
                               double totalDiff, double positiveDiff, double upLimit, double lowLimit)
  {
    this.violationsAbove = violationsAbove;
    this.violationsBelow = violationsBelow;
    this.violations      = violations;
    this.totalCount      = totalCount;
    this.total           = total;
    this.totalDiff       = totalDiff;
    this.positiveDiff    = positiveDiff;
    this.SPC_UpperLimit  = upLimit;
    this.SPC_LowerLimit  = lowLimit;
  }
  /**
   * Sum of the two side counts; it is not derived from the violations array.
   */
  public int getViolationsTotal()
  {
    return violationsAbove + violationsBelow;
  }
  
  public int getUpperLimitViolations()
  {
    return violationsAbove;
  }
  
  public int getLowerLimitViolations()
  {
    return violationsBelow;
  }
  
  public int[] getViolations()
  {
    return violations;
  }
  
  public int getTotalCount()
  {
    return totalCount;
  }
  
  public double getTotal()
  {
    return total;
  }
  
  public double getTotalDiff()
  {
    return totalDiff;
  }
  
  public double getPositiveDiff()
  {
    return positiveDiff;
  }
  
  public double getSPC_UpperLimit()
  {
    return SPC_UpperLimit;
  }
  
  public double getSPC_LowerLimit()
  {
    return SPC_LowerLimit;
  }  
  
  public void setUpperLimitViolations( int viol )
  {
    violationsAbove = viol;
  }
  
  public void setLowerLimitViolations( int viol )
  {
    violationsBelow = viol;
  }
  
  public void setViolations( int[] viol )
  {
    violations = viol;
  }
  
  public void setTotalCount(int tc)
  {
   totalCount = tc;  
  }
  
  public void setTotal( double t )
  {
   total = t; 
  }
  
  public void setTotalDiff( double td )
  {
    totalDiff = td;
  }
  
  public void setPositiveDiff( double pd )
  {
    positiveDiff = pd;
  }
  
  public void setSPC_UpperLimit( double ul )
  {
    SPC_UpperLimit = ul;
  }
  
  public void setSPC_LowerLimit( double ll )
  {
    SPC_LowerLimit = ll;
  }  
  
  
  
  
  
  protected int[] violations;
  
  protected int violationsAbove;
  protected int violationsBelow;
  
  protected int    totalCount;
  protected double total;
  protected double totalDiff;
  protected double positiveDiff;
  protected double SPC_UpperLimit;
  protected double SPC_LowerLimit;  
}

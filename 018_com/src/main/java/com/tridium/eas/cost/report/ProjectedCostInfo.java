package com.tridium.eas.cost.report;

/**
 * ProjectedCostInfo is a container for a projected-cost calculation
 * for a meter (with projected cost value, and a confidence factor).
 */
public class ProjectedCostInfo
{

  private double projectedCost = 0;

  // confidenceFactor -1 value means null
  private double confidenceFactor = -1;


  public ProjectedCostInfo( double projCost,
                            double confFactor )
  {
    setProjectedCost( projCost );
    setConfidenceFactor( confFactor );
  }


  public double getProjectedCost()
  {
    return projectedCost;
  }

  public void setProjectedCost( double projCost )
  {
    projectedCost = projCost;
  }


  public double getConfidenceFactor()
  {
    return confidenceFactor;
  }

  public void setConfidenceFactor( double confFactor )
  {
    confidenceFactor = confFactor;
  }

}

/*
 * Builds a derived population by combining two populations element by element through a
 * ScalarBinaryOperation. getPopulation wraps the inputs in a ResultPopulation, which stores only
 * references and calls the operation on each read. No results are cached. The unit comes from the
 * first population unless one is passed in. A sample counts as valid only when both inputs are
 * valid there and the operation accepts the pair.
 */
package com.tridium.eas.function;

import javax.baja.units.BUnit;

/**
 * Binary Operation. Two vector ins one out.
 */
  public class VectorBinaryOperation
implements TransformFunction
{

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////
  public static final ParameterMetaData PARAMETER_META_DATA = new ParameterMetaData(2, 2, 0, 0, 0, 0);


//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

  public VectorBinaryOperation()
  {
    // The default operation returns its first operand and accepts every pair, so the result
    // mirrors the first population.
    op = new ScalarBinaryOperation()
    {
      public double getScalar(double a, double b)
      {
        return a;
      }

      public boolean isValid(double a, double b)
      {
        return true;
      }
    };
  }

  public VectorBinaryOperation(ScalarBinaryOperation nop)
  {
    this.op = nop;
  }

  /**
   * Get population.
   */
  public Population getPopulation(Parameters parameter)
  {
    // Uses parameter populations 0 and 1, matching the two populations required by
    // PARAMETER_META_DATA.
    return new ResultPopulation(parameter.getPopulation(0), parameter.getPopulation(1), getOp());
  }
  
  /**
   * Get population on original unit.
   */
  public Population getPopulation(Population p1, Population p2)
  {
    return new ResultPopulation(p1, p2, getOp());
  }
  
  /**
   * Get population on the given unit.
   */
  public static Population getPopulation(Population p1, Population p2, ScalarBinaryOperation op, BUnit unit)
  {
    // The unit is only a label here; samples are not converted to it.
    return new ResultPopulation(p1, p2, op, unit);
  }
  
  /**
   * Get population on original unit.
   */
  public static Population getPopulation(Population p1, Population p2, ScalarBinaryOperation op)
  {
    return new ResultPopulation(p1, p2, op);
  }

//////////////////////////////////////////////////////////////////////////
// Result Population
//////////////////////////////////////////////////////////////////////////
  /**
   * Population.
   */
  private static class ResultPopulation implements Population
  {
    /**
   * Constructor.
   */
  public ResultPopulation(Population p1, Population p2, ScalarBinaryOperation scalarBinaryOp)
   {
     // Takes the unit from p1, so the result is labelled in the first population's unit.
     this(p1, p2, scalarBinaryOp, p1.getUnit());
   }
    
    /**
     * Constructor.
     */
    public ResultPopulation(Population p1, Population p2, ScalarBinaryOperation scalarBinaryOp, BUnit unit)
    {
      this.orig1 = p1;
      this.orig2 = p2;
      this.op = scalarBinaryOp;
      this.unit = unit;
    }
  
    public int getSize()
    {
      // The size comes from orig1 alone, and orig2 is read at the same indexes.
      return orig1.getSize();
    }

    public double getSample(int i)
    {
      // Computed on each call from the current input samples, so later changes in the inputs show
      // through.
      return op.getScalar(orig1.getSample(i), orig2.getSample(i));
    }

    public BUnit getUnit()
    {
      return unit;
    }

    public boolean isValid(int i)
    {
      // The && order means op.isValid runs only after both input samples are valid at index i.
      return orig1.isValid(i) && orig2.isValid(i) && op.isValid(orig1.getSample(i), orig2.getSample(i));
    }

    private Population orig1;
    private Population orig2;
    private ScalarBinaryOperation op;
    private BUnit unit;
  }
//////////////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////////////

  public ScalarBinaryOperation getOp()
  {
    return op;
  }

  public ParameterMetaData getParameterMetaData()
  {
    return PARAMETER_META_DATA;
  }

  private ScalarBinaryOperation op = null;
}

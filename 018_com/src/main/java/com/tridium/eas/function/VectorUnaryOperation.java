/*
 * Maps one population to another sample by sample through a ScalarUnaryOperation. getPopulation
 * wraps the input in a ResultPopulation that keeps a reference and applies the operation on each
 * read, keeping the input's size and unit. A sample is valid only when the input sample is valid
 * and the operation accepts its value.
 */
package com.tridium.eas.function;

import javax.baja.units.BUnit;

/**
 * Unary Operation. One vector in one out.
 */
  public class VectorUnaryOperation
implements TransformFunction
{

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////
  public static final ParameterMetaData PARAMETER_META_DATA = new ParameterMetaData(1, 1, 0, 0, 0, 0);


//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

  public VectorUnaryOperation()
  {
    // The default operation is the identity and accepts every value, so the result matches its
    // input.
    op = new ScalarUnaryOperation()
    {
      public double getScalar(double v)
      {
        return v;
      }

      public boolean isValid(double v)
      {
        return true;
      }
    };
  }

  public VectorUnaryOperation(ScalarUnaryOperation nop)
  {
    this.op = nop;
  }

  /**
   * Get population.
   */
  public Population getPopulation(Parameters parameter)
  {
    // Reads only parameter population 0, matching the single population in PARAMETER_META_DATA.
    return new ResultPopulation(parameter.getPopulation(0), getOp());
  }
  public Population getPopulation(Population p)
  {
    return new ResultPopulation(p, getOp());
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
    public ResultPopulation(Population p, ScalarUnaryOperation op)
    {
      this.orig = p;
      this.op = op;
    }
  
    public int getSize()
    {
      return orig.getSize();
    }

    public double getSample(int i)
    {
      // Recomputed on every call rather than stored.
      return op.getScalar(orig.getSample(i));
    }

    public BUnit getUnit()
    {
      // The unit is passed through unchanged, even if the operation rescales values.
      return orig.getUnit();
    }

    public boolean isValid(int i)
    {
      // op.isValid is consulted only when the input sample at i is already valid.
      return orig.isValid(i) && op.isValid(orig.getSample(i));
    }

    private Population orig;
    private ScalarUnaryOperation op;
    
  }
//////////////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////////////

  public ScalarUnaryOperation getOp()
  {
    return op;
  }

  public ParameterMetaData getParameterMetaData()
  {
    return PARAMETER_META_DATA;
  }

  private ScalarUnaryOperation op = null;
}

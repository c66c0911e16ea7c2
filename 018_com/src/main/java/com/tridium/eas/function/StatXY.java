package com.tridium.eas.function;

/**
 * Statistics for paired vectors.
 */
public class StatXY
{


/////////////////////////////////////////////////////////////////
// Inputs
/////////////////////////////////////////////////////////////////

  /**
   * Two scalar number signed decimal
   */
  public static final int CORRELATION       =  0;


/////////////////////////////////////////////////////////////////
// Scalar Outputs
/////////////////////////////////////////////////////////////////

  /**
   * Three element scalar number unsigned decimal
   */
  public static final int STUDENT           =  1;
  /**
   * Three element scalar number signed decimal
   */
  public static final int SLOPE_STANDARD_ERROR    =  2;
  /**
   * Two element scalar in Y units signed decimal
   */
  public static final int FIT_ERROR_SD      =  4;

/////////////////////////////////////////////////////////////////
// Outputs
/////////////////////////////////////////////////////////////////

  /**
   * Three element function
   */
  public static final int LINEAR_REGRESSION =  5;
  /**
   * Valid for one or both elements.
   */
  public static final int MEAN      =  6;
  public static final int MAX       =  7;
  public static final int MIN       =  8;
  public static final int SUM       =  9;
  public static final int SUM2      = 10;
  public static final int VAR       = 11;
  public static final int STDDEV    = 12;

/////////////////////////////////////////////////////////////////
// Two input outputs
/////////////////////////////////////////////////////////////////

  public static final int SUM_XY    = 13;

/////////////////////////////////////////////////////////////////
// One input
/////////////////////////////////////////////////////////////////

  public static final int SLOPE     = 14;
  public static final int OFFSET    = 15;


/////////////////////////////////////////////////////////////////
// Outputs and Inputs
/////////////////////////////////////////////////////////////////

  public static final int X         =  0;
  public static final int Y         =  1;


/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  private double sx = 0.0;
  private double sy = 0.0;
  private double sxy = 0.0;
  private double sxx = 0.0;
  private double syy = 0.0;
  private double maxx;
  private double maxy;
  private double minx;
  private double miny;
  private double sdx = 0;
  private double sdy = 0;
  private double vx = 0;
  private double vy = 0;
  private int n = 0;

  private double mx;
  private double my;
  private double se;
  private double sde;
  private double a;
  private double b;
  private double r;
  private double t;

  private boolean valid = false;

  private Population x;
  private Population y;


/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////
  
  /**
   * Empty instance.
   */
  public StatXY()
  {
  }

  /**
   * Instance for X and Y vectors.
   */
  public StatXY(Population nx, Population ny)
  {
    if (nx.getSize() != ny.getSize()) throw new IllegalArgumentException("Populations have different sizes");
    this.x = nx;
    this.y = ny;
    calculateBaseStats();  
  }
  
  /**
   * Instance using base attributes.
   */
  public StatXY(int n, double sx, double sy, double sxy, double sxx, double syy)
  {
    // Sentinel extremes are passed so MIN reports Double.MAX_VALUE and MAX reports
    // -Double.MAX_VALUE when no raw extremes are known.
    this(n, sx, sy, sxy, sxx, syy, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
  }

  /**
   * Instance using raw attributes.
   */
  public StatXY(int n, double sx, double sy, double sxy, double sxx, double syy, double minx, double miny, double maxx, double maxy)
  {
    // The min and max arguments are stored here, so MIN and MAX return the supplied values for
    // instances built this way.
    this.n = n;
    this.minx = minx;
    this.miny = miny;
    this.maxx = maxx;
    this.maxy = maxy;
    this.sx = sx;
    this.sy = sy;
    this.sxy = sxy;
    this.sxx = sxx;
    this.syy = syy;
    calculateDerivedStats();
  }

/////////////////////////////////////////////////////////////////
//state calculations
/////////////////////////////////////////////////////////////////
  private void calculateBaseStats()
  {
    sxy = 0.0;
    syy = 0.0;
    sxx = 0.0;
    sy = 0.0;
    sx = 0.0;
    // Extremes start at the opposite limit so the first valid sample replaces them; with no valid
    // pairs they stay at these limits.
    maxy = -Double.MAX_VALUE;
    maxx = -Double.MAX_VALUE;
    miny = Double.MAX_VALUE;
    minx = Double.MAX_VALUE;
    n = x.getSize();
    // Walks indexes from the end; n starts at the full size and drops by one for each pair where
    // either side is invalid, so only complete pairs count.
    for(int i=n; --i>=0;)
    {
      if (!x.isValid(i) || !y.isValid(i)) 
      {
        n--;
        continue;
      }
      double vx = x.getSample(i);
      double vy = y.getSample(i);
      maxx = Math.max(vx, maxx);
      minx = Math.min(vx, minx);
      maxy = Math.max(vy, maxy);
      miny = Math.min(vy, miny);

      sx += vx;
      sy += vy;
      sxy += vx * vy;
      sxx += vx * vx;
      syy += vy * vy;
    }
    calculateDerivedStats();
  }

  private void calculateDerivedStats()
  {
    // With n of 0 the means become NaN, and with n of 1 the division by n-1 below yields NaN or
    // infinity; valid is still set to true.
    mx = sx / n;
    my = sy / n;
    // Until the division by n-1 further down, vx and vy hold the corrected sums of squares, e.g. x
    // = 1,2,3 gives 14 - 6*2 = 2.
    vx = sxx - sx * mx;
    vy = syy - sy * my;
    // Pearson correlation from the raw sums: corrected cross product over the root of both
    // corrected squares; zero spread on either axis divides by zero.
    r = (sxy-sy * sx / n)/Math.sqrt(vx*vy);
    vx /= (n-1);
    vy /= (n-1);
    sdx = Math.sqrt(vx);
    sdy = Math.sqrt(vy);
    // Slope equals r times the ratio of standard deviations, e.g. r 1, sdy 4, sdx 2 gives 2; the
    // offset then makes the line pass through the means.
    a = r * sdy / sdx;
    b = my - a * mx;
    // t is reused as scratch: first 1 - r squared, then the t statistic r * sqrt((n-2)/(1-r^2)); a
    // perfect fit (r of plus or minus 1) makes it infinite.
    t = 1 - r * r;
    sde = Math.sqrt(t * sdy * sdy);
    t = r * Math.sqrt((n - 2) / t);
    // This is the slope divided by the t statistic, which is what SLOPE_STANDARD_ERROR returns.
    se = a / t;
    valid = true;
  }



/////////////////////////////////////////////////////////////////
// Accessors
/////////////////////////////////////////////////////////////////

  /**
   * Get scalar for this statistic.
   */
  public double getScalar(int s)
  {
    // Only single-result constants are handled here; MEAN through STDDEV need the axis overload,
    // and X and Y share values with CORRELATION and STUDENT.
    switch(s)
    {
      case CORRELATION:
        return r;
      case FIT_ERROR_SD:
        return sde;

      case SLOPE_STANDARD_ERROR:
        return se;
      case STUDENT:
        return t;

      case SUM_XY:
        return sxy;
      
      case SLOPE:
        return a;
      case OFFSET:
        return b;
        
      default:
        throw new IllegalArgumentException("Illegal class argument");
    }
  }

  /**
   * Get scalar for this statistic on axis index 0=X 1=Y
   */
  public double getScalar(int s, int axis)
  {
    // Any axis other than 0 reads the Y value, so no range check is done on axis.
    switch(s)
    {
      case MEAN:
        return ((axis == 0) ? mx : my);
      case MAX:
        return ((axis == 0) ? maxx : maxy);
      case MIN:
        return ((axis == 0) ? minx : miny);
      case SUM:
        return ((axis == 0) ? sx : sy);
        
      case SUM2:
        return ((axis == 0) ? sxx : syy);

      case VAR:
        return ((axis == 0) ? vx : vy);
      case STDDEV:
        return ((axis == 0) ? sdx : sdy);

      default:
        throw new IllegalArgumentException("Illegal class argument");
    }
  }

  /**
   * Get function for this statistic.
   */
  public Function getFunction(int s)
  {
    switch(s)
    {
      case LINEAR_REGRESSION:
        return new LinearFunction(a, b);
      default:
        throw new IllegalArgumentException("Illegal class argument");
    }
  }

  /**
   * Are these statistics valid.
   */
  public boolean isValid()
  {
    return valid;
  }

}

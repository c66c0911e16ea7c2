package com.tridium.eas.cost.report;

import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.util.Lexicon;

/**
 * BillCycleResult is a container for an array of ReconciliationReport
 * objects for one billing cycle, together with the array of
 * AnalyzerAdjustment objects built from their reconciliation rows.
 * For rows where cost columns are not shown, the start and end time
 * of the matching bill period are looked up for the adjustment.
 */
public class BillCycleResult implements XmlSupport
{

  /**
   * Empty constructor.
   */
  public BillCycleResult()
  {
  }  


  /**
   * Constructor which sets name; billingCycle default = Jan2004,
   * and sets reconciliations and adjustments = null.
   */
  public BillCycleResult( String name )
  {
    setName( name );
  }  


  /**
   * Constructor which sets name and billing cycle, and reconciliations;
   * builds an analyzer adjustment from each non-null reconciliation row.
   */
  public BillCycleResult( String name,
                          String billingCycle,
                          ReconciliationReport[] reconciliations )
  {
    setName( name );
    setBillingCycle( billingCycle ); 
    setReconciliations( reconciliations, true );
  }  


  public String getName()
  {
    return name;
  }

  public void setName( String str )
  {
    // A null name throws NullPointerException; an empty name is stored as "-".
    if ( str.equals( "" ) )
      name = "-";
    else
      name = str;
  }

  public String getBillingCycle()
  {
    return billingCycle;
  }

  public void setBillingCycle( String str )
  {
    billingCycle = str;
  }


  /**
   * Get reconciliation report array.
   */
  public ReconciliationReport[] getReconciliations()
  {
    return reconciliations;
  }

  /**
   * Set reconciliation report array.  Optionally re-build
   * analyzer adjustment array, based on reconciliation rows.
   */
  public void setReconciliations( ReconciliationReport[] reports,
                                  boolean buildAdjustments )
  {
    // The array is stored as given, not copied, so later changes by the caller show through here.
    reconciliations = reports;

    if ( buildAdjustments )
    {
      // Clears the old adjustments first, so a rebuild never appends to adjustments from an
      // earlier report array.
      setAdjustments( null ); // clear

      if ( reconciliations != null )
      {
        for ( int i=0; i<reconciliations.length; i++ )
        {
          if ( reconciliations[i] != null )
          {
            ReconciliationRow[] rows =
              reconciliations[i].getReconciliationRows();

            if ( rows != null )
            {
              // look up bill period dates corresponding
              // to reconciliation row names, etc.
              RateBillingPeriod[] periods =
                reconciliations[i].getRateBillingPeriods();

              // startTime and endTime are set at each rate row (0 when its period is not found)
              // and carried to the component rows, which show cost columns, that follow it.
              long startTime = 0;
              long endTime = 0;
              for ( int j=0; j<rows.length; j++ )
              {
                if ( rows[j] != null )
                {
                  if ( ! rows[j].getShowCostColumns() )
                  {
                    startTime = 0;
                    endTime = 0;
                    RateBillingPeriod foundPeriod =
                      ReconciliationReport.findMatchingRateBillingPeriod(
                        periods, rows[j].getName() );
                    if ( foundPeriod != null )
                    {
                      startTime = foundPeriod.getStartTime();
                      endTime = foundPeriod.getEndTime();
                    }
                  }
                  // Every non-null row gets an adjustment, whether or not a bill period matched;
                  // null reports, null row arrays and null rows add nothing.
                  addAdjustment( new AnalyzerAdjustment( rows[j],
                            reconciliations[i].getName(), startTime, endTime ) );
                }
              }              
            }
          }
        }
      }  
    }
  }


  public void addReconciliation( ReconciliationReport report,
                                 boolean buildAdjustments )
  {
    // Adjustments are built before the report is appended; a null report is still appended to the
    // array as a null entry.
    if ( buildAdjustments && report != null )
    {
      ReconciliationRow[] rows =
        report.getReconciliationRows();

      if ( rows != null )
      {
        // look up bill period dates corresponding
        // to reconciliation row names, etc.
        RateBillingPeriod[] periods =
          report.getRateBillingPeriods();

        // As in setReconciliations, these dates are set at each rate row (0 when its period is
        // not found) and carried to the component rows that follow it.
        long startTime = 0;
        long endTime = 0;
        for ( int j=0; j<rows.length; j++ )
        {
          if ( rows[j] != null )
          {
            if ( ! rows[j].getShowCostColumns() )
            {
              startTime = 0;
              endTime = 0;
              RateBillingPeriod foundPeriod =
                ReconciliationReport.findMatchingRateBillingPeriod(
                  periods, rows[j].getName() );
              if ( foundPeriod != null )
              {
                startTime = foundPeriod.getStartTime();
                endTime = foundPeriod.getEndTime();
              }
            }
            addAdjustment( new AnalyzerAdjustment( rows[j],
                      report.getName(), startTime, endTime ) );
          }
        }              
      }
    }

    if ( reconciliations == null )
    {
      reconciliations = new ReconciliationReport[1];
      reconciliations[0] = report;
    }
    else
    {
      // Each append copies the whole array into one a slot longer, so adding n reports one at a
      // time costs on the order of n squared copies.
      ReconciliationReport[] temp =
        new ReconciliationReport[ reconciliations.length + 1 ];

      for ( int i=0; i<reconciliations.length; i++ )
        temp[i] = reconciliations[i];

      temp[ reconciliations.length ] = report;

      reconciliations = temp;
    }
  }


  /**
   * Get analyzer adjustment array.
   */
  public AnalyzerAdjustment[] getAdjustments()
  {
    return adjustments;
  }

  /**
   * Set analyzer adjustment array (to an array built externally).
   */
  public void setAdjustments( AnalyzerAdjustment[] adjArray )
  {
    adjustments = adjArray;
  }


  /**
   * Add an analyzer adjustment to the array.
   */
  public void addAdjustment( AnalyzerAdjustment adj )
  {
    // Same grow-by-one copy as for reconciliations; a null adjustment is stored as a null entry.
    if ( adjustments == null )
    {
      adjustments = new AnalyzerAdjustment[1];
      adjustments[0] = adj;
    }
    else
    {
      AnalyzerAdjustment[] temp =
        new AnalyzerAdjustment[ adjustments.length + 1 ];

      for ( int i=0; i<adjustments.length; i++ )
        temp[i] = adjustments[i];

      temp[ adjustments.length ] = adj;

      adjustments = temp;
    }
  }


  /**
   * Reset the components of all analyzer adjustments.
   */
  public void resetComponents()
  {
    AnalyzerAdjustment[] adj = getAdjustments();
    if ( adj != null )
    {
      for ( int i=0; i<adj.length; i++ )
      {
        // Every entry is called directly, so a null entry in the adjustment array throws
        // NullPointerException.
        adj[i].resetComponents();
      }
    }
  }


  /**
   * Gets billing cycle with month displayed
   * for month in current language.
   */
  public String getBillingCycle( Lexicon lex )
  {
    String rawBillCycle = getBillingCycle();

    // The billing cycle is read as a three-letter month key followed by the year, as in "Jan2004"
    // giving "Jan" and "2004"; a string shorter than three characters throws
    // StringIndexOutOfBoundsException.
    String monthStr = rawBillCycle.substring(0,3);
    // The three-letter month is used as a lexicon key to get the month name in the current
    // language.
    monthStr = lex.getText( monthStr );

    String yearStr = rawBillCycle.substring(3);

    StringBuffer billCycle = new StringBuffer();
    billCycle.append( monthStr );
    billCycle.append( " " );
    billCycle.append( yearStr );

    return billCycle.toString();
  }


  /**
   * Get the total calculated cost
   * for the analyzer adjustment array.
   */
  public double getCalculatedCost()
  {
    double calcCost = 0.0;

    AnalyzerAdjustment[] ary = getAdjustments();
    if ( ary != null )
    {
      for ( int i=0; i<ary.length; i++ )
      {
        // Null entries are not skipped here, so one null adjustment makes the total throw.
        calcCost += ary[i].getCalculatedCost();
      }
    }

    return calcCost;
  }


  /**
   * Get the total adjusted cost
   * for the analyzer adjustment array.
   */
  public double getAdjustedCost()
  {
    double adjCost = 0.0;

    AnalyzerAdjustment[] ary = getAdjustments();
    if ( ary != null )
    {
      for ( int i=0; i<ary.length; i++ )
      {
        adjCost += ary[i].getAdjustedCost();
      }
    }

    return adjCost;
  }


  public String toString()
  {
    return getName();
  }


  public String toDebugString()
  {
    StringBuffer str = new StringBuffer();

    str.append( "\nname: " + getName() );

    str.append( "\n  billingCycle: " + getBillingCycle() );
  
    ReconciliationReport[] repArray = getReconciliations();
    if ( repArray != null )
    {
      for ( int i=0; i<repArray.length; i++ )
      {
        // Null reports are not skipped here, so a null entry throws.
        str.append( "\n   reconciliation[" + i + "]: "
          + repArray[i].toDebugString() );
      }
    }

    AnalyzerAdjustment[] arAdjArray = getAdjustments();
    if ( arAdjArray != null )
    {
      for ( int i=0; i<arAdjArray.length; i++ )
      {
        str.append( "\n    adjustment[" + i + "]: "
          + arAdjArray[i].toDebugString() );
      }
    }

    return str.toString();
  }


  // XmlSupport
  public String encodeToString()
  {
    return null; 
  }
  public void decodeFromString( String str ) { }
  // child support
  public String getType()
  {
    return TYPE;
  }
  public void addChildObject( XmlSupport obj )
  {
    if ( obj == null ) return;
    // Only the billingCycle tag is read from simple values; any other tag is ignored.
    if ( obj instanceof XmlSimple )
    {
      String tag = ((XmlSimple)obj).getName();
      String text = ((XmlSimple)obj).getValue();
      if ( tag.equals( "billingCycle" ) )
        setBillingCycle( text );
    }
    else if ( obj instanceof ReconciliationReport )
    {
      // build array
      addReconciliation( (ReconciliationReport)obj, false );
    }
    else if ( obj instanceof AnalyzerAdjustment )
    {
      // build array
      addAdjustment( (AnalyzerAdjustment)obj );
    }
  }

  public XmlSupport[] getChildObjects()
  {
    // Casting the arrays to XmlSupport[] works only because ReconciliationReport and
    // AnalyzerAdjustment implement XmlSupport; a null array casts to null.
    XmlSupport[] rep = (XmlSupport[])getReconciliations();
    XmlSupport[] adj = (XmlSupport[])getAdjustments();
    
    XmlSupport[] childs = null;
    
    // Size is always at least 1 because of billingCycle, so the size check below never returns
    // null.
    int size = 1;  // for billingCycle
    if ( rep != null )
      size += rep.length;
    if ( adj != null )
      size += adj.length;

    if ( size <= 0 )
      return childs;

    childs = new XmlSupport[ size ];
    // Order is billingCycle first, then reports, then adjustments; null entries are passed through
    // as they are.
    childs[0] =
      new XmlSimple( "billingCycle", getBillingCycle() );

    int index = 1;
    if ( rep != null )
    {
      for ( int i=0; i<rep.length; i++ )
      {
        childs[index] = rep[i];
        index++;
      }
    }
    if ( adj != null )
    {
      for ( int i=0; i<adj.length; i++ )
      {
        childs[index] = adj[i];
        index++;
      }
    }
    return childs;
  }


  public static String TYPE = "BillCycleResult";

  private String name = "-";
  private String billingCycle = "Jan2004";
  private ReconciliationReport[] reconciliations = null;
  private AnalyzerAdjustment[] adjustments = null;

}

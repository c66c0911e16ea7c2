/*
 * Holds one meter's budget amount for one billing cycle and moves it between memory, XML child
 * objects and the EAS BUDGET_COSTS table. Dbx turns the billing-cycle string into month and year
 * numbers. Those numbers, together with the meter id, select the table row in the load, save and
 * delete methods. saveToRdb first calls loadFromRdb to decide between an update and an insert. For
 * XML, getChildObjects writes the billing cycle and cost as simple tagged values, and
 * addChildObject reads them back by tag.
 */
package com.tridium.eas.cost.report;

import com.tridium.eas.util.DBSpecific;
import com.tridium.eas.util.Dbx;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Bean holding a budget amount
 * for one billing cycle of a meter.
 */
public
class Budget implements XmlSupport
{

  /**
   * Empty constructor.
   */
  public Budget()
  {
  }  


  /**
   * Only the name is set here; the billing cycle keeps its default and the budget cost stays 0.
   */
  public Budget( String name )
  {
    setName( name );
  }  


  public Budget( String name, String billingCycle )
  {
    setName( name );
    setBillingCycle( billingCycle ); 
  }  


  public Budget( String name,
                 String billingCycle,
                 double budgetCost )
  {
    setName( name );
    setBillingCycle( billingCycle ); 
    setBudgetCost( budgetCost );
  }  


  public String getName()
  {
    return name;
  }

  /**
   * An empty name becomes "-", so the stored name is never empty; a null argument throws
   * NullPointerException from the equals call.
   */
  public void setName( String str )
  {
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


  public double getBudgetCost()
  {
    return budgetCost;
  }

  public void setBudgetCost( double cost )
  {
    budgetCost = cost;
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
    str.append( "\n  budgetCost: " + getBudgetCost() );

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
  
  /**
   * Reads back the children written by getChildObjects; unknown tags and objects that are not
   * XmlSimple are ignored, and budgetCost text that is not a number throws NumberFormatException
   * from Double.valueOf.
   */
  public void addChildObject( XmlSupport obj )
  {
    if ( obj == null ) return;
    if ( obj instanceof XmlSimple )
    {
      String tag = ((XmlSimple)obj).getName();
      String text = ((XmlSimple)obj).getValue();
      if ( tag.equals( "billingCycle" ) )
        setBillingCycle( text );
      else if ( tag.equals( "budgetCost" ) )
        setBudgetCost( Double.valueOf( text ).doubleValue() );
    }
  }

  public XmlSupport[] getChildObjects()
  {

    XmlSupport[] childs = null;

    // The count is fixed at two, and the tags match the ones addChildObject looks for; a cost of
    // 150 is written as the text "150.0", which Double.valueOf reads back as 150.0.
    int size = 2; // for billingCycle and budgetCost

    childs = new XmlSupport[ size ];
    childs[0] = new XmlSimple( "billingCycle", getBillingCycle() );

    childs[1] = new XmlSimple( "budgetCost", String.valueOf( getBudgetCost() ) );

    return childs;
  }


  /**
   * Saves this Budget to the RDB, updating an existing row
   * for the meter and billing cycle or inserting a new one.
   * @param meterId Meter ID
   * @param statement SQL statement
   * @param dbSpecific database specific naming support
   * @return number of table rows affected
   * @exception SQLException
   */
  public int saveToRdb( 
    int meterId,
    Statement statement,
    DBSpecific dbSpecific
    )
    throws SQLException
  {
    int rowCount = 0;
    
    // Month and year, together with the meter id, are the key columns used by every table
    // statement in this class.
    int dbMonth = Dbx.parseBillCycleMonth( getBillingCycle() );
    int dbYear = Dbx.parseBillCycleYear( getBillingCycle() );

    // The lookup result only chooses between update and insert, so saving again for the same meter
    // and cycle replaces the budget instead of adding a second row.
    Object findMatch = loadFromRdb( meterId, getBillingCycle(), statement, dbSpecific );
    if ( findMatch != null )
    {
      // update
      StringBuffer dbStr = new StringBuffer();

      // For meter 7 and a cost of 150 this builds "update <table> set BUDGET=150.0 where
      // METER_ID=7 and MONTH=<m> and YEAR=<y>", with the month and year numbers taken from Dbx.
      dbStr.append( "update " )
           .append( dbSpecific.getFullTableName( "EAS", "BUDGET_COSTS" ) )
           .append( " set " ).append( "BUDGET" ).append( "=" ).append( getBudgetCost() )
           .append( " where " ).append( "METER_ID" ).append( "=" ).append( meterId )
           .append( " and " ).append( "MONTH" ).append( "=" ).append( dbMonth )
           .append( " and " ).append( "YEAR" ).append( "=" ).append( dbYear );

      rowCount = statement.executeUpdate( dbStr.toString() );
    }
    else
    {
      // insert
      StringBuffer dbStr = new StringBuffer();

      dbStr.append( "insert into " )
           .append( dbSpecific.getFullTableName( "EAS", "BUDGET_COSTS" ) )
           .append( " (" ).append( "METER_ID" )
           .append( "," ).append( "MONTH" )
           .append( "," ).append( "YEAR" )
           .append( "," ).append( "BUDGET" ).append( ") values (" )
           .append( meterId ).append( "," ).append( dbMonth )
           .append( "," ).append( dbYear )
           .append( "," ).append( getBudgetCost() ).append( ")" );

      // The insert supplies all four columns in the same order as the column list, using the same
      // key values that the lookup used.
      rowCount = statement.executeUpdate( dbStr.toString() );
    }

    return rowCount;
  }


  /**
   * Returns a new Budget built from the row matching the meter and billing cycle, or null when no
   * row matches; the result set is closed before returning.
   */
  public static Budget loadFromRdb(
    int meterId,
    String billCycle,
    Statement statement,
    DBSpecific dbSpecific
    )
    throws SQLException
  {
      ResultSet rs = null;
      Budget budget = null;

      try
      {
        int dbMonth = Dbx.parseBillCycleMonth( billCycle );
        int dbYear = Dbx.parseBillCycleYear( billCycle );

        StringBuffer dbStr = new StringBuffer();
        dbStr.append( "select " ).append( "BUDGET" )
             .append( " from " )
             .append( dbSpecific
                        .getFullTableName( "EAS", "BUDGET_COSTS" ) )
             .append( " where " ).append( "METER_ID" ).append( "=" ).append( meterId )
             .append( " and " ).append( "MONTH" ).append( "=" ).append( dbMonth )
             .append( " and " ).append( "YEAR" ).append( "=" ).append( dbYear );
        rs = statement.executeQuery( dbStr.toString() );

        // only the first matching row is used
        if ( rs.next() )
        {
          budget = new Budget();
          // The name is built from the inputs; for example, meter 7 and "Jan2004" give
          // "meter7_Jan2004".
          budget.setName( "meter" + meterId + "_" + billCycle );
          budget.setBillingCycle( billCycle );
          budget.setBudgetCost( rs.getDouble(1) );
        }
      }
      catch ( SQLException se )
      {
        // Query errors go to the caller, and the finally block still closes the result set.
        throw se;
      }
      finally
      {
        if ( rs != null )
        {
          try
          {
            rs.close();
            rs = null;
          }
          catch ( SQLException se )
          {
            // A failure while closing is only printed, so it does not replace the returned budget
            // or an exception that is already propagating.
            se.printStackTrace();
          }
        }
      }


    return budget;
  }


  /**
   * Removes the budget rows for the meter and billing cycle and returns how many were deleted,
   * which is 0 when none existed.
   */
  public static int deleteFromRdb(
    int meterId,
    String billCycle,
    Statement statement,
    DBSpecific dbSpecific
    )
    throws SQLException
  {
    int rowCount = 0;

    int dbMonth = Dbx.parseBillCycleMonth( billCycle );
    int dbYear = Dbx.parseBillCycleYear( billCycle );

    StringBuffer dbStr = new StringBuffer();
    dbStr.append( "delete from " )
         .append( dbSpecific.getFullTableName( "EAS", "BUDGET_COSTS" ) )
         .append( " where " ).append( "METER_ID" ).append( "=" ).append( meterId )
         .append( " and " ).append( "MONTH" ).append( "=" ).append( dbMonth )
         .append( " and " ).append( "YEAR" ).append( "=" ).append( dbYear );
    rowCount = statement.executeUpdate( dbStr.toString() );
    return rowCount;
  }


  public static String TYPE = "Budget";

  private String name = "-";
  private String billingCycle = "Jan2004";
  /**
   * Stays 0 until a constructor, setBudgetCost, addChildObject or loadFromRdb sets it.
   */
  private double budgetCost = 0;

}

/*
 * Supplies a read-only point's value from the rows of an Rdbms query result, picking the row whose
 * key columns match this extension's key values. The enclosing BRdbmsPointQuery is found by
 * walking up the parents. Subscribing adds this extension to that query's poll group, and
 * unsubscribing removes it. Edits to enabled, the key values or the value column make the query
 * execute again. execute(result) filters the rows, converts the value column to the parent point's
 * status type, and reports readOk or readFail.
 */
package javax.baja.rdb.point;

import com.tridium.rdb.BResultSetTable;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * Proxy extension for read-only points whose values are
 * read from an Rdbms query result.
 *
 */
public class BRdbmsProxyExt
    extends BProxyExt
{
  /**
   * The name of the column that holds the point value.
   */
  public static final Property valueColumn = newProperty(0, "", BFacets.make("fieldEditor","rdb:RdbmsColumnNamePickerFE"));

  /**
   * The value for KeyColumn1.
   */
  public static final Property keyValue1  = newProperty(0, "", null);

  /**
   * The value for KeyColumn2.
   */
  public static final Property keyValue2  = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// Property access
////////////////////////////////////////////////////////////////

  /**
   * Get valueColumn.
   */
  public String getValueColumn() { return getString(valueColumn); }

  /**
   * Set valueColumn.
   */
  public void setValueColumn(String v) { setString(valueColumn, v, null); }

  /**
   * Get keyValue1.
   */
  public String getKeyValue1() { return getString(keyValue1); }

  /**
   * Set keyValue1.
   */
  public void setKeyValue1(String v) { setString(keyValue1, v, null); }

  /**
   * Get keyValue2.
   */
  public String getKeyValue2() { return getString(keyValue2); }

  /**
   * Set keyValue2.
   */
  public void setKeyValue2(String v) { setString(keyValue2, v, null); }

////////////////////////////////////////////////////////////////
// Type overrides
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsProxyExt.class);

////////////////////////////////////////////////////////////////
// Driver override
////////////////////////////////////////////////////////////////

  /**
   * Get the device extension type.
   */
  public Type getDeviceExtType()
  {
    // Pairs this proxy with the Rdbms point device extension.
    return BRdbmsPointDeviceExt.TYPE;
  }

  /**
   * Get the mode.
   */
  public BReadWriteMode getMode()
  {
    return BReadWriteMode.readonly;
  }

  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // While the component is not running, property edits never trigger a query run.
    if (!isRunning()) return;
    // The name prefix test covers keyValue1 and keyValue2 without listing them, along with any
    // other property whose name starts with keyValue.
    if (property.equals(enabled) ||
        property.getName().startsWith("keyValue") ||
        property.equals(BRdbmsProxyExt.valueColumn))
    {
      BRdbmsPointQuery query = getQuery();
      // Nothing runs when no ancestor is a query; the change's context is passed on to the execute
      // action.
      if (query != null) query.invoke(BRdbmsPointQuery.execute, null, context);
    }
  }

  /**
   * Always return false: property points are read only.
   */
  public boolean write(Context cx)
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// Query exececution
////////////////////////////////////////////////////////////////

  private BRdbmsPointQuery getQuery()
  {
    BComplex q = this;
    // Checks this component first, then each parent in turn, and returns null after reaching a
    // component with no parent.
    while (!q.getType().is(BRdbmsPointQuery.TYPE))
    {
      q = q.getParent();
      if (q == null) return null;
    }
    return (BRdbmsPointQuery) q;
  }

  public void execute(final BResultSetTable result)
  {
    if (!getEnabled() || !isRunning())
    {
      return;
    }
    // A blank value column fails the read before any row is examined.
    if (getValueColumn() == null || getValueColumn().trim().length() == 0)
    {
      readFail("Value column must be set.");
      return;
    }
    Cursor c;
    try
    {
      c = result.filter(
          new IFilter()
          {
            public boolean accept(Object row)
            {
              BRdbmsPointQuery query = getQuery();
              // Walks keyColumn1, keyColumn2, … on the query until one is missing or left at its
              // default, so a row passes only if every defined key column matches. Example:
              // keyColumn1 = "id" with keyColumn2 unset accepts a row whose id equals keyValue1.
              for (int keyx = 0;; keyx++)
              {
                BString keyColumn = (BString)query.get("keyColumn" + (keyx +1));
                if (keyColumn == null || keyColumn.equals(BString.DEFAULT)) {
                  // all defined key columns matched
                  return true;
                }
                String colName = keyColumn.toString().trim();
                // Looks up the row's column by the trimmed key column name.
                BValue col = ((BComponent) row).get(colName);

                String keyValue = ((BString)get("keyValue" + (keyx+1))).toString();

                //check the value in the KeyValue# property
                if (col == null) {
                  throw new BajaRuntimeException("No value returned by query for primary key " + colName + ".");
                } else {
                  try
                  {
                    if (keyValue == null)
                    {
                      throw new BajaRuntimeException("No key value defined.");
                    }

                    // Numeric columns are compared as doubles, so a column value of 5 matches the
                    // key "5.0". A key that is not a number throws NumberFormatException, which is
                    // rewrapped below.
                    if (col.getType().is(BNumber.TYPE))
                    {
                      if (((BNumber) col).getDouble() != Double.parseDouble(keyValue))
                      {
                        return false;
                      }
                    }
                    else if (col.getType().is(BBoolean.TYPE))
                    {
                      // A true column matches only "1" or "true" in any case; a false column
                      // matches only "0" or "false".
                      if (((BBoolean) col).getBoolean())
                      {
                        if (!(keyValue.equals("1") || keyValue.equalsIgnoreCase("true")))
                        {
                          // not a match
                          return false;
                        }
                      }
                      else if (!(keyValue.equals("0") || keyValue.equalsIgnoreCase("false")))
                      {
                        // not a match
                        return false;
                      }
                    }
                    else if(col.getType().is(BString.TYPE))
                    {
                      // Both sides are trimmed and then compared case-sensitively.
                      if (!((BString) col).getString().trim().equals(keyValue.trim()))
                      {
                        // not a match
                        return false;
                      }
                    }
                    else
                    {
                      throw new BajaRuntimeException("Unexpected data type: " + col.getType() + " on " + BRdbmsProxyExt.this.toString(null));
                    }
                  }
                  catch (Exception e)
                  {
                    // Every failure inside this block, including the explicit exceptions above, is
                    // rewrapped with the key index and this proxy's name.
                    throw new BajaRuntimeException("Invalid value for KeyValue" + (keyx+1) + " on " + BRdbmsProxyExt.this.toString(null), e);
                  }
                }
              }
            }
          }).cursor();
    }
    catch(Exception e)
    {
      // Failures while filtering or building the cursor are logged on the query and also fail the
      // read.
      getQuery().getLog().error(e.getMessage(),e);
      readFail(e.getMessage());
      return;
    }
    // Only the first matching row supplies the value.
    if (c.next())
    {
      // Unlike key column names, the value column name is used untrimmed.
      BValue value = ((BComponent) c.get()).get(getValueColumn());
      try
      {
        try
        {
          // The parent point's type chooses the conversion. Enum points accept a number, taken as
          // an int ordinal, or a boolean, taken as its ordinal. A parent of any other point type
          // gets neither readOk nor readFail.
          if (getParentPoint().getType().is(BEnumPoint.TYPE))
          {
            if (value.getType().is(BNumber.TYPE))
                readOk(new BStatusEnum(BDynamicEnum.make(((BNumber)value).getInt())));
            else if (value.getType().is(BBoolean.TYPE))
            {
                readOk(new BStatusEnum(BDynamicEnum.make(((BBoolean)value).getOrdinal())));
            }
            else
            {
                throw new BajaRuntimeException(toString(null) + " is type " + getParentPoint().getType() + " but value is " + value.getType());
            }

          }
          else if (getParentPoint().getType().is(BBooleanPoint.TYPE))
          {
            // A value of the wrong class raises ClassCastException, which is rewrapped below with
            // a message naming both types.
            readOk(new BStatusBoolean(((BBoolean)value).getBoolean()));
          }
          else if (getParentPoint().getType().is(BNumericPoint.TYPE))
          {
            readOk(new BStatusNumeric(((BNumber)value).getDouble()));
          }
          else if (getParentPoint().getType().is(BStringPoint.TYPE))
          {
            // Any value type is accepted here, because its string form is used after trimming.
            readOk(new BStatusString(value.toString().trim()));
          }
        }
        catch (NumberFormatException nfe)
        {
            throw new BajaRuntimeException(toString(null) + " is type " + getParentPoint().getType() + " but value is " + value.getType(), nfe);
        }
        catch (ClassCastException cce)
        {
            throw new BajaRuntimeException(toString(null) + " is type " + getParentPoint().getType() + " but value is " + value.getType(), cce);
        }
      }
      catch(Exception e)
      {
        // Conversion failures are logged on the query and also fail the read.
        getQuery().getLog().error(e.getMessage(),e);
        readFail(e.getMessage());
      }
      // Extra matching rows only log a warning; the first row's result stands.
      if (c.next())
      {
        getQuery().getLog().warning("Key columns not specific enough, multiple matches for " + toString(null) + ".");
      }
    }
    else
    {
      // When no row matches, the read fails and a warning is logged on the query.
      readFail("No value found.");
      getQuery().getLog().warning("Key columns do not match any value for " + toString(null) + ".");
    }
  }

  public void subscribed()
  {
    super.subscribed();
    // Starts polling on subscription by joining the query's poll group.
    readSubscribed(null);
  }
  public void unsubscribed()
  {
    super.unsubscribed();
    readUnsubscribed(null);
  }

  public void readSubscribed(Context cx)
  {
    BRdbmsPointQuery query = getQuery();
    if (query != null)
    {
      // The query polls this extension from now on; without an enclosing query, subscribing has no
      // effect.
      query.addToPollGroup(this);
    }
  }
  public void readUnsubscribed(Context cx)
  {
    BRdbmsPointQuery query = getQuery();
    if (query != null)
    {
      query.removeFromPollGroup(this);
    }
  }

  /**
   * Builds "queryName.pointDisplayName" for log and error messages; it calls getQuery without a
   * null check, so it relies on an enclosing query.
   */
  public String toString(Context cx)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(getQuery().getName())
        .append(".")
        .append(getParentPoint().getDisplayName(cx));
    return sb.toString();
  }

}

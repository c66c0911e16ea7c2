package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Property;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;
import com.tridium.eas.ui.widgets.UserObjectComparator;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;

/**
 * Table model over a group's properties, kept sorted by name, with a name-keyed map for duplicate
 * checks.
 */
public class GroupPropertiesTableModel extends AbstractRowMappedTableModel
{
  public static final int NAME_COL_IX  = 0;
  public static final int VALUE_COL_IX = 1;
  public static final int UNIT_COL_IX  = 2;

  private Group group = null;
  private ArrayList rowCollection = null;
  private Hashtable propsByName = null;
  /** Provided by the creator to exclude properties whose values cannot be managed by this editor table. */
  private Hashtable excludedProperties = null;

  /** For sorting properties by name. */
  private Comparator comparator = null;

  private Lexicon lex;

  GroupPropertiesTableModel(Lexicon lex)
  {
    super();
    this.lex = lex;
    excludedProperties = new Hashtable();
    propsByName = new Hashtable();
    rowCollection = new ArrayList();
    comparator = new UserObjectComparator();
  }

  GroupPropertiesTableModel(String[] excludedPropNames, Lexicon lex)
  {
    this(lex);
    // Store excluded property names for later lookups before adding properties from group
    // to the table.
    for (int i = 0; i < excludedPropNames.length; i++)
    {
      // Only the keys matter; these names are left out of the table but still count as taken in
      // hasProperty.
      this.excludedProperties.put(excludedPropNames[i],excludedPropNames[i]);
    }
  }

  public void setGroup(Group group)
  {
    this.group = group;
    // Cleared before the null check, so clearGroup leaves no names behind. rowCollection is also
    // emptied when the group is null, so no previous rows stay after clearGroup.
    propsByName = new Hashtable();
    try
    {
      if (group != null)
      {
        // Retrieve the properties from group, then sort before adding to rowCollection.
        TreeSet propCollection = new TreeSet(comparator);

        String[] propsFromGroup = group.getPropertyNames();
        for( int i = 0; i < propsFromGroup.length; i++ )
        {
          if( !excludedProperties.containsKey(propsFromGroup[i]) )
          {
            // This property didn't match one of the ones in the set of excluded properties,
            // so we allow it through by adding it to the table data.

            Property p = group.getProperty( propsFromGroup[i] );

            // Store as both a row entry and as a property keyed for name-based lookup.
            propCollection.add( p );
            if (propsFromGroup[i] != null)
              propsByName.put( propsFromGroup[i], p );

          }
        }
        // Sort and store.
        rowCollection = new ArrayList(propCollection);
      }
      else
        rowCollection = new ArrayList();

      // On an EasException this notification is skipped and the table keeps the old rows while the
      // name map has already been emptied.
      fireTableDataChanged();
    }
    catch(EasException ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Used when a new property is created.
   */
  public void addProperty( Property p )
  {
    try
    {
      if ( p.getName() != null)
      {
        propsByName.put( p.getName(), p );
        this.getGroup().addProperty(p);
      }
      // Linear scan for the first row that sorts after p; equal entries go after existing ones, so
      // the list stays in comparator order.
      int ix = 0;
      for( Iterator it = rowCollection.iterator(); it.hasNext(); )
      {
        Property prop = (Property)it.next();
        if( comparator.compare( p, prop ) < 0 )
          break;
        ++ix;
      }

      // Fired after the row is inserted, so listeners that read the model at once see the new
      // row count.
      rowCollection.add( ix, p );
      fireTableRowsInserted(ix, ix);
    }
    catch(EasException ex)
    {
      ex.printStackTrace();
      return;
    }
  }

  public void clearGroup()
  {
    setGroup(null);
  }

  public Group getGroup()
  {
    return(group);
  }

  public int getRowCount()
  {
    return(rowCollection.size());
  }

  public int getColumnCount()
  {
    return 3;
  }

  /** @return property at view row i in this table.
   */
  public Property getPropertyAt( int i )
  {
    // Callers pass view rows; sorting in the table can make these differ from model positions.
    i = convertRowIndexToModel(i);
    return (Property)rowCollection.get(i);
  }

  public Object getModelValueAt(int rowIx, int columnIx)
  {
    // getValueAt has already converted the index, so the property is read from the list directly.
    Property prop = (Property)rowCollection.get(rowIx);
    Object value = null;
    switch(columnIx)
    {
      case NAME_COL_IX:
        value = (prop.getName());
        break;
      case VALUE_COL_IX:
        value = prop.getValue();
        break;
      case UNIT_COL_IX:
        // A missing unit is shown as the unit named "null", which matches the text the unit column
        // stores for no unit.
        if (prop.getUnit() == null)
          value = BUnit.getUnit("null");
        else
          value = BUnit.getUnit(prop.getUnit());
        break;
      default:
        throw(new ArrayIndexOutOfBoundsException());
    }
    return(value);
  }

  public void setValueAt(Object aValue, int rowIx, int columnIx)
  {
    rowIx = convertRowIndexToModel(rowIx);
    // The index has already been converted once, so the property is read from the list directly.
    Property prop = (Property)rowCollection.get(rowIx);
    String s = aValue == null ? null : aValue.toString();

    switch(columnIx)
    {
      case NAME_COL_IX:
        // can't set name because otherwise we're dealing with a new variable
        // and new variables can only be added to a group, not replaced.
        break;
      case VALUE_COL_IX:
      {
        // Store the value as a number if the property has a unit, otherwise as text.
        try
        {
          String unit = null;
          if (prop != null)
            unit = prop.getUnit();
          // Values of unit-less properties stay as text; the rest are parsed with the default
          // locale, so "1,5" and "1.5" may parse differently.
          if (unit == null || unit.equals("null"))
            prop.setValue(s);
          else
            prop.setValue(doubleValueOf(s));
          fireTableRowsUpdated(rowIx,rowIx);
        }
        catch(EasException ex)
        {
          ex.printStackTrace();
          return;
        }
        break;
      }
      case UNIT_COL_IX:
        try
        {
          // Clearing the unit also resets the value type to "misc", keeping the pair consistent.
          if (s == null)
          {
            prop.setUnit("null");
            prop.setVType("misc");
          }
          else
          {
            if (aValue instanceof BUnit)
            {
              BUnit unit = (BUnit)aValue;

              String vType = "";
              // A unit with no known quantity gets an empty value type instead of a stale one.
              if (UnitDatabase.getDefault().getQuantity(unit) != null)
                vType = UnitDatabase.getDefault().getQuantity(unit).getName();
              prop.setVType(vType);
              prop.setUnit(unit.getUnitName());
            }
          }
        }
        catch(EasException ex)
        {
          ex.printStackTrace();
        }
        fireTableRowsUpdated(rowIx,rowIx);
        break;
      default:
        throw(new ArrayIndexOutOfBoundsException());
    }
  }

  protected double doubleValueOf(String s)
  {
    double value;
    try
    {
      NumberFormat nf = NumberFormat.getNumberInstance();
      // The number format parses the longest leading number, so "12abc" gives 12.0; text that does
      // not start with a number gives 0.0 rather than an error.
      value = nf.parse(s).doubleValue();
    }
    catch (ParseException e)
    {
      value = 0.0;
    }

    return value;
  }

  public boolean hasProperty(String propName)
  {
    // Excluded names count as taken so that a new property cannot reuse them even though they are
    // not shown.
    return propsByName.containsKey(propName) || excludedProperties.containsKey(propName);
  }

  /**
   * Returns column name.
   */
  public String getColumnName(int column)
  {
    String name = null;
    switch(column)
    {
      case NAME_COL_IX:
        name = lex.getText("property");
        break;
      case VALUE_COL_IX:
        name = lex.getText("value");
        break;
      case UNIT_COL_IX:
        name = lex.getText("unit");
        break;
      default:
        name = lex.getText("error");
    }
    return name;
  }

  public boolean isCellEditable(int rowIx, int colIx)
  {
    switch(colIx)
    {
      case NAME_COL_IX:
        return false;
      case VALUE_COL_IX:
        return true;
      case UNIT_COL_IX:
        return true;
      default:
        throw(new ArrayIndexOutOfBoundsException());
    }
  }

  /** Removes a row from the JTable and it's corresponding property
    * from the model.
    */
  public void removeRow(int row)
  {
    // Both lookups read the list directly at the already converted index.
    int ix = convertRowIndexToModel(row);
    group.remProperty(((Property)rowCollection.get(ix)).getName());
    propsByName.remove(((Property)rowCollection.get(ix)).getName());
    rowCollection.remove(ix);
    // The deleted event uses the view row, while the removal used the model index.
    fireTableRowsDeleted(row, row);
  }
}

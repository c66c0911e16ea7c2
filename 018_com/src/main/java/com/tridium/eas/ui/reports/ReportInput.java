/*
 * Models one report input: a display name, a unit, an array of report input items, and display
 * state such as color, the enabled flag, the disaggregation flag, an aggregate parent and an
 * optional normalizing data point. When no explicit name is set, a name is derived from the items
 * and cached in autoName, which is cleared whenever items are added or removed. save writes a
 * binary record, and load reads it back, rebuilding each item through
 * ReportInputItem.createInputItem from the type tag written before that item's data.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Enterprise Report System
 *
 */
public class ReportInput implements SeriesLabel
{

/*-------------------------------------------------------------------------*/

  /**
   * Constructor.
   */
  public ReportInput(Lexicon lex)
  {
    // Leaves name, unit and items null so that load can fill them in; load passes lex on to every
    // item it creates.
    this.lex = lex;
  }

  /**
   * Construct an input with a name and a unit of measure,
   * but without any input items.
   */
  public ReportInput(String name, BUnit unit, Lexicon lexicon)
  {
    // The cast selects the array constructor, so the input starts with no items and
    // getInputItemCount returns 0 until items are added.
    this(name, unit, (ReportInputItem[])null, lexicon);
  }

  /**
   * Construct an input from a single input item.
   */
  public ReportInput(String name, BUnit unit, ReportInputItem inputItem, Lexicon lexicon)
  {
    this(name, unit, new ReportInputItem[] {inputItem}, lexicon);
  }

  /**
   * Construct an input from an array of input items.
   * If no name is given, one is derived from the
   * input items.
   */
  public ReportInput(String name, BUnit unit, ReportInputItem[] inputItems, Lexicon lex)
  {
    // A null name makes getName derive one from the items, and the array is stored as given rather
    // than copied.
    this.name = name;
    this.unit = unit;
    this.inputItems = inputItems;
    this.enabled = true;
    this.lex = lex;
  }

  public ReportInput getCopy()
  {
    // The copy shares the same item array, but add and remove install a new array instead of
    // changing the old one, so those calls on one input leave the other unchanged. Passing the raw
    // name field keeps an auto-named input auto-named.
    ReportInput ret = new ReportInput(name, unit, inputItems, lex);
    ret.setColor(color);
    ret.setDisaggregated(disaggregated);
    ret.setAggregateParent(aggregateParent);
    ret.setEnabled(enabled);
    // autoName is assigned directly because it has no setter; it only caches the derived name.
    ret.autoName = autoName;
    ret.setNormalizingPoint(getNormalizingPoint());
    return ret;
  }

/*-------------------------------------------------------------------------*/

  public int getInputItemCount()
  {
    return inputItems == null ? 0 : inputItems.length;
  }

  public ReportInputItem getInputItem(int i)
  {
    // A bad index throws ArrayIndexOutOfBoundsException, and an input with no items throws
    // NullPointerException.
    return inputItems[i];
  }

  public ReportInputItem[] getInputItems()
  {
    return inputItems;
  }

/*-------------------------------------------------------------------------*/

  public String getName()
  {
    // Names are chosen in this order: the explicit name, then the cached autoName, then a newly
    // derived one. A single item yields that item's text, which is not cached. Any other count,
    // zero included, yields the count followed by the lexicon's "items" text; for example, three
    // items give "3 " plus that text.
    if (name == null)
    {
      if (autoName == null)
      {
        int count = getInputItemCount();
        if (count == 1)
        {
          return inputItems[0].getText();
        }
        autoName = (new StringBuffer()).append(count).append(" ").append(lex.getText("items")).toString();
      }
      return autoName;
    }

    return name;
  }

  public String toString()
  {
    return getName();
  }

  public boolean isAutoName()
  {
    // True whenever no explicit name is set, whether or not autoName has been computed yet.
    return name == null;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public BUnit getUnit()
  {
    return unit;
  }

  public void setUnit(BUnit unit)
  {
    this.unit = unit;
  }

/*-------------------------------------------------------------------------*/

  public ReportInputItem removeInputItem(int index)
  {
    // Only the cached name is cleared, so it is rebuilt from the remaining items; unlike
    // addInputItem, this keeps an explicit name.
    autoName = null;

    // An out-of-range index returns null and leaves the items unchanged.
    if ( index < 0 || index >= inputItems.length )
    {
      return null;
    }

    ReportInputItem ret = inputItems[index];
    // Copies around the removed slot. For example, with 4 items and index 1, element 0 is copied
    // first, then elements 2 and 3 move into slots 1 and 2.
    ReportInputItem[] tmp = new ReportInputItem[inputItems.length - 1];

    if ( index > 0 )
    {
      System.arraycopy(inputItems, 0, tmp, 0, index);
    }

    if ( index < inputItems.length - 1 )
    {
      System.arraycopy(inputItems, index + 1, tmp, index, inputItems.length - index - 1);
    }

    inputItems = tmp;

    return ret;
  }

  public void addInputItem(ReportInputItem inputItem)
  {
    // Adding items discards any explicit name, so the input goes back to a name derived from its
    // items.
    name = null;
    autoName = null;

    int count = getInputItemCount();
    ReportInputItem[] tmp = new ReportInputItem[count + 1];

    // When there are no items yet, count is 0 and the new array holds only the added item.
    if ( inputItems != null )
    {
      System.arraycopy(inputItems, 0, tmp, 0, count);
    }
    tmp[count] = inputItem;

    inputItems = tmp;
  }

  public void addInputItems(ReportInputItem[] inputArr)
  {
    name = null;
    autoName = null;

    int count = getInputItemCount();
    // inputArr must not be null; its items are appended after the existing ones, keeping their
    // order.
    ReportInputItem[] tmp = new ReportInputItem[count + inputArr.length];
    if ( inputItems != null )
    {
      System.arraycopy(inputItems, 0, tmp, 0, count);
    }
    System.arraycopy(inputArr, 0, tmp, count, inputArr.length);
    inputItems = tmp;
  }

/*-------------------------------------------------------------------------*/

  /**
   * This method will total the floor area of all ReportInputItems.
   */
  public double getFloorAreaValue()
  {
    // Each item's area is converted to its unit's normal form and then into square feet before
    // being added, so items that use different area units sum correctly; for example, 100 and 50
    // square feet total 150. With no items the result is 0.
    double ret = 0;

    for (int i = 0; i < getInputItemCount(); i++)
    {
      ret += getFloorAreaUnit().fromNormal(getInputItem(i).getFloorAreaUnit().toNormal(getInputItem(i).getFloorAreaValue() ) );
    }

    return ret;
  }

  public BUnit getFloorAreaUnit()
  {
    return BUnit.getUnit("square foot");
  }

/*-------------------------------------------------------------------------*/

  public Color getColor()
  {
    return color;
  }

  public void setColor(Color c)
  {
    this.color = c;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean flag)
  {
    enabled = flag;
  }

/*-------------------------------------------------------------------------*/

  public boolean isAggregate()
  {
    // An input with zero or one item is not an aggregate.
    return getInputItemCount() > 1;
  }

  public void setDisaggregated(boolean flag)
  {
    disaggregated = flag;
  }

  public boolean isDisaggregated()
  {
    return disaggregated;
  }

/*-------------------------------------------------------------------------*/

  public void setAggregateParent(ReportInput parent)
  {
    this.aggregateParent = parent;
  }

  public ReportInput getAggregateParent()
  {
    return aggregateParent;
  }

/*-------------------------------------------------------------------------*/

  public boolean hasNormalizingPoint()
  {
    return normalizer != null;
  }

  public DataPoint getNormalizingPoint()
  {
    return normalizer;
  }

  public void setNormalizingPoint(DataPoint dp)
  {
    this.normalizer = dp;
  }

/*-------------------------------------------------------------------------*/

  public boolean isCompatible(ReportInput other)
  {
    // Two inputs are compatible when both have a unit and each unit converts to the other. A
    // missing unit on either side makes them incompatible, unless the input is being compared with
    // itself.
    if (other == this)
    {
      return true;
    }

    BUnit myUnit = getUnit();
    BUnit otherUnit = other.getUnit();

    if ( myUnit == null || otherUnit == null )
    {
      return false;
    }

    return myUnit.isConvertible(otherUnit);
  }

/*-------------------------------------------------------------------------*/

  public void save(DataOutput out) throws IOException
  {
    // Record layout: the name (an empty string for none), a unit flag and the unit name, the RGB
    // int or -1 for no color, the VERSION marker, the item count, a type tag plus data for each
    // item, and finally a normalizing-point flag followed by its id.
    out.writeUTF(name == null ? "" : name);

    boolean hasUnit = unit != null;
    out.writeBoolean(hasUnit);

    if ( hasUnit )
    {
      out.writeUTF(unit.getUnitName());
    }

    if ( color == null )
    {
      out.writeInt(-1);
    }
    else
    {
      out.writeInt( color.getRGB() );
    }

    // The marker sits where older records held the item count; because a count is never negative,
    // load can tell the two formats apart.
    out.writeInt(VERSION);

    int count = inputItems == null ? 0 : inputItems.length;
    out.writeInt(count);

    for ( int i = 0; i < count; i++ )
    {
      out.writeInt( inputItems[i].getType() );
      inputItems[i].save(out);
    }

    out.writeBoolean( hasNormalizingPoint() );
    if ( hasNormalizingPoint() )
      out.writeInt( getNormalizingPoint().getId() );
  }

  public boolean load(EasSession session, DataInput in)
    throws IOException, EasException
  {
    boolean success = true;

    this.name = in.readUTF();
    // An empty stored name restores auto naming, which matches how save writes a null name.
    if (this.name.length()== 0)
      this.name = null;

    if (in.readBoolean())
      this.unit = BUnit.getUnit( in.readUTF() );
    else
      this.unit = null;

    int rgb = in.readInt();
    if ( rgb == -1 )
      this.color = null;
    else
      this.color = new Color(rgb);

    int count = in.readInt();

    int version = 0;
    // Older records hold the count at this position; newer ones hold VERSION here, with the count
    // after it.
    if ( count == VERSION )
    {
      // this is the new format handle gracefully
      version = VERSION;
      count = in.readInt();
    }

    ReportInputItem inputItem;
    ArrayList tmpInputItems = new ArrayList();

    for ( int i = 0; i < count; i++ )
    {
      // An unknown type tag makes createInputItem throw IllegalArgumentException, which is not
      // caught here and aborts the load.
      inputItem = ReportInputItem.createInputItem( in.readInt(), lex);
      try
      {
        // An item that fails to load, whether it returns false or throws EasException, is dropped
        // and marks the load as partial, but reading continues with the next item.
        if (inputItem.load(session, in))
        {
          tmpInputItems.add( inputItem );
        }
        else
        {
          success = false;
        }
      }
      catch( EasException e)
      {
        success = false;
      }
    }

    // An input left with no usable items is rejected outright instead of being returned empty.
    if ( tmpInputItems.size() == 0 )
    {
      throw new EasException("Attempted To Restore An Empty Input.");
    }

    // convert to array so we can do random access
    inputItems = new ReportInputItem[tmpInputItems.size()];
    tmpInputItems.toArray(inputItems);

    // Only the versioned format carries a normalizing point; older records leave it null.
    if ( version == VERSION )
    {
      if ( in.readBoolean() )
      {
        normalizer = DataPoint.get( in.readInt(), session );
      }
      else
        normalizer = null;
    }
    else
    {
      normalizer = null;
    }

    // A false result means at least one item was dropped while the rest loaded.
    return success;
  }

/*-------------------------------------------------------------------------*/

  private String name;
  /**
   * Caches the derived name; it stays null until getName computes it for an input with zero or two
   * or more items.
   */
  protected String autoName;
  private BUnit unit;
  private ReportInputItem[] inputItems;
  private Color color;
  private DataPoint normalizer = null;
  private boolean disaggregated = false;
  private ReportInput aggregateParent;
  private boolean enabled = true;
  private Lexicon lex;

  /**
   * Negative so that it can never be mistaken for an item count in the stream.
   */
  private static final int VERSION = -2;
}

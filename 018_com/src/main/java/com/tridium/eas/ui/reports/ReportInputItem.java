/*
 * Defines the abstract base for the items grouped by a ReportInput. Each item exposes a type tag,
 * display text, a floor area with its unit, an optional unit, and data points for outdoor air
 * temperature, gas usage and electric usage. When an input is saved, the type tag is written
 * before each item's data; createInputItem maps the tag back to a concrete subclass so that the
 * subclass's load can read the rest.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Enterprise Report System.
 *
 */
public abstract class ReportInputItem
{

/*-------------------------------------------------------------------------*/

  public static final int SITE = 0;
  /**
   * These values are stored in saved records as type tags, so changing them makes existing records
   * unreadable.
   */
  public static final int SITE_DATA_POINT = 1;
  public static final int METER = 2;

/*-------------------------------------------------------------------------*/

  /**
   * Return this input's type.
   */
  public abstract int getType();

  public abstract String getText();

/*-------------------------------------------------------------------------*/

  public abstract double getFloorAreaValue();

  public abstract BUnit getFloorAreaUnit();

/*-------------------------------------------------------------------------*/

  public BUnit getUnit()
  {
    // With no unit by default, isCompatible returns false against any other item unless a subclass
    // overrides this method.
    return null;
  }

  public boolean isCompatible(ReportInputItem other)
  {
    // Two items are compatible when both have units that convert to each other; an item is always
    // compatible with itself.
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

  /**
   * Get an appropriate DataPoint representing this InputItem's
   * outdoor temperature (if appropriate).
   */
  public abstract DataPoint getOutdoorAirTempDataPoint();

/*-------------------------------------------------------------------------*/

  /**
   * Get an appropriate DataPoint representing this ReportInput's
   * gas usage.
   */
  public abstract DataPoint getMainGasDataPoint();

/*-------------------------------------------------------------------------*/

  /**
   * Get an appropriate DataPoint representing this ReportInput's
   * electric usage.
   */
  public abstract DataPoint getMainElectricDataPoint();

/*-------------------------------------------------------------------------*/

  public abstract void save(DataOutput out) throws IOException;

/*-------------------------------------------------------------------------*/

  public abstract boolean load(EasSession session, DataInput in)
    throws IOException, EasException;

/*-------------------------------------------------------------------------*/

  public static ReportInputItem createInputItem(int type, Lexicon lexicon)
  {
    switch( type )
    {
      case SITE:
        return new SiteInputItem(lexicon);
      case SITE_DATA_POINT:
        return new SiteDataPoint(lexicon);
      case METER:
        return new MeterInputItem(lexicon);
      default:
        // Any tag other than the three constants is rejected, so a stream containing an unknown
        // item type cannot be loaded.
        throw new IllegalArgumentException("Unknown Input Item Type: " + type);
    }
  }
}

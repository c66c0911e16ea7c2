package javax.baja.history;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 *  BRolloverValue holds a rollover value, or marks it as unspecified.
 *
 */
public final class BRolloverValue
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the unspecified property.
   */
  public static final Property unspecified = newProperty(0, true, null);

  /**
   * Slot for the value property.
   */
  public static final Property value = newProperty(0, 0d, null);

  /**
   * Get the unspecified property.
   */
  public final boolean getUnspecified() { return getBoolean(unspecified); }

  /**
   * Set the unspecified property.
   */
  public final void setUnspecified(boolean unspecified)
  {
    // The qualified name is needed because the parameter hides the static slot of the same name.
    setBoolean(BRolloverValue.unspecified, unspecified, null);
  }

  /**
   * Get the value property.
   */
  public final double getValue() { return getDouble(value); }

  /**
   * Set the value property.
   */
  public final void setValue(double val)
  {
    // With unspecified still true, this value is kept but not reported by toString.
    setDouble(BRolloverValue.value, val, null);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRolloverValue.class);

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Return a string display for this object.
   */
  public final String toString(Context cx)
  {
    // When unspecified is true the stored value is ignored and the localized "unspecified" text is
    // shown instead, even if value is non-zero.
    if (getUnspecified())
    {
      return unspecifiedTxt.getText(cx);
    }
    else
    {
      // Uses Java's default double formatting, for example 1000.0 or 1.0E7, not the localized
      // facets formatting.
      return Double.toString(getValue());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final LexiconText unspecifiedTxt = LexiconText.make("history", "rollover.unspecified");
}

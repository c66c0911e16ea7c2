package javax.baja.units;

import java.util.HashMap;

import com.tridium.sys.Nre;

import javax.baja.log.Log;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BUnitConversion selects the units values are shown in: none (as
 * stored), metric or english. The pairs of units come from
 * /lib/unitConversion.xml, one element per pair:
 * <pre>
 *   &lt;unitConversion&gt;
 *     &lt;convert metric="celsius" english="fahrenheit"/&gt;
 *   &lt;/unitConversion&gt;
 * </pre>
 */
public final class BUnitConversion
  extends BFrozenEnum
{

  public static final int NONE    = 0;
  public static final int METRIC  = 1;
  public static final int ENGLISH = 2;

  public static final BUnitConversion none    = new BUnitConversion(NONE);
  public static final BUnitConversion metric  = new BUnitConversion(METRIC);
  public static final BUnitConversion english = new BUnitConversion(ENGLISH);

  public final Type getType() { return TYPE; }

  public static final BUnitConversion make(int ordinal) { return (BUnitConversion)none.getRange().get(ordinal, false); }

  public static final BUnitConversion make(String tag) { return (BUnitConversion)none.getRange().get(tag); }

  public static final BUnitConversion DEFAULT = none;
  public static final Type TYPE = Sys.loadType(BUnitConversion.class);

  private BUnitConversion(int ordinal) { super(ordinal); }

  /**
   * The unit in which a value of the unit is shown under this
   * conversion; the unit itself when it has no pair.
   */
  public final BUnit getDesiredUnit(BUnit unit)
  {
    // NONE and null return before load, so the conversion file is not read for them.
    if (getOrdinal() == NONE || unit == null) return unit;
    load();
    // Each map is keyed by the source unit's name: toMetric maps english names to metric units,
    // and toEnglish the reverse.
    HashMap map = getOrdinal() == METRIC ? toMetric : toEnglish;
    BUnit desired = (BUnit)map.get(unit.getUnitName());
    return desired == null ? unit : desired;
  }

  /**
   * Synchronized so concurrent first calls read the file only once.
   */
  private static synchronized void load()
  {
    // The maps are assigned before parsing, so a failed read leaves them empty or partly filled,
    // and that is not retried.
    if (toMetric != null) return;
    toMetric = new HashMap();
    toEnglish = new HashMap();
    try
    {
      XElem[] elems = XParser.make(Nre.bootEnv.read("/lib/unitConversion.xml")).parse().elems("convert");
      for (int i = 0; i < elems.length; ++i)
      {
        BUnit m = UnitDatabase.getUnit(elems[i].get("metric"));
        BUnit e = UnitDatabase.getUnit(elems[i].get("english"));
        // A pair naming an unknown unit is skipped with a warning giving its line; the remaining
        // pairs still load.
        if (m == null || e == null)
        {
          Log.getLog("sys.unitConversion").warning("Unknown unit [line " + elems[i].line() + "]");
          continue;
        }
        // Each pair fills both directions. A later pair for the same unit name replaces the
        // earlier mapping.
        toMetric.put(e.getUnitName(), m);
        toEnglish.put(m.getUnitName(), e);
      }
    }
    catch (Exception e)
    {
      Log.getLog("sys.unitConversion").error("Cannot load unitConversion.xml", e);
    }
  }

  private static HashMap toMetric;
  private static HashMap toEnglish;
}

package javax.baja.units;

import com.tridium.sys.Nre;

import javax.baja.log.Log;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
  * UnitDatabase loads and parses the /lib/units.xml file.
  * It provides access to quantities and units.
  *
  * @see javax.baja.units.BUnit
  * @see javax.baja.units.BDimension
  */
public class UnitDatabase
{ ///////////////////////////////////////////////////////////////
// Public API
///////////////////////////////////////////////////////////////
  /**
   * Quick convenience call to BUnit.getUnit which first
   * ensures the database is loaded.
   */
  public static BUnit getUnit(String name)
  {
    // Called only for its side effect: BUnit.getUnit can resolve names only after the database has
    // parsed units.xml and created the units.
    UnitDatabase.getDefault();
    return BUnit.getUnit(name);
  }

  /**
   * Get the default UnitDatabase to use with the
   * current VM.  Do NOT call the constructor.
   */
  public static synchronized UnitDatabase getDefault()
  {
    // The null check is synchronized, so only one thread builds and loads the instance and others
    // wait for it.
    if (db == null)
    {
      // Assigned before load, so a load that throws still leaves a cached instance; later calls
      // return it without retrying.
      db = new UnitDatabase();
      try
      {
        db.load();
      }
      catch(Exception ex)
      {
        // A load failure is logged and not thrown, so callers get a database whose quantities may
        // be null or partly filled.
        Log.getLog("sys.unitdb").error("Cannot load database", ex);
      }
    }
    return db;
  }

  /**
   * Get a list of all the quantities.
   */
  public Quantity[] getQuantities()
  {
    // Returns a copy so callers cannot reorder or replace entries in the shared array.
    Quantity[] copy = new Quantity[quantities.length];
    System.arraycopy(quantities, 0, copy, 0, copy.length);
    return copy;
  }

  /**
   * Return the quantity the specified unit is a member of.
   */
  public Quantity getQuantity(BUnit unit)
  {
    return unit.quantity;
  }

  /**
   * Dump the loaded units to output stream.
 */
  public void dump()
  {
    Quantity[] quantities = getQuantities();
    for(int i=0; i<quantities.length; ++i)
    {
      System.out.println(quantities[i].getName());
      BUnit[] units = quantities[i].getUnits();
      for(int j=0; j<units.length; ++j)
        System.out.println("   " + units[j].encodeToString());
    }
  }

/////////////////////////////////////////////////////////////////
// Loader
/////////////////////////////////////////////////////////////////

  /**
   * Load the database.
   */
  private final void load() throws Exception
  {
    // read file /lib/units.xml
    XParser p = XParser.make(Nre.bootEnv.read("/lib/units.xml"));

    // parse
    XElem[] elems = p.parse().elems("quantity");
    // The array is sized before the loop; if a later quantity throws, the remaining slots stay
    // null.
    quantities = new Quantity[elems.length];
    for(int i=0; i<elems.length; ++i)
    {
      // xml read
      String name = elems[i].get("n");
      BDimension dim = null;
      // A bad dimension on a quantity aborts the whole load; a bad unit only skips that unit.
      try { dim = (BDimension)BDimension.DEFAULT.decodeFromString(elems[i].get("dim")); }
      catch(Exception ex) { throw new Exception("Error parsing quanitity \"" + name + "\" [line " + elems[i].line()+"] " + ex); }
      XElem[] ue = elems[i].elems("unit");

      // parse units
      BUnit[] units = new BUnit[ue.length];
      // parseUnit returns null on failure, so the units array can hold null entries.
      for(int j=0; j < ue.length; ++j)
        units[j] = parseUnit(dim, ue[j]);

      // create quanities
      quantities[i] = new Quantity(name, dim, units);
      // The back-link is set only after the Quantity exists, and null units from failed parses are
      // skipped.
      for(int j=0; j < units.length; ++j)
        if (units[j] != null) units[j].quantity = quantities[i];
    }
  }

  /**
   * Parse an XML unit element.
   */
  private final BUnit parseUnit(BDimension dim, XElem elem) throws Exception
  {
    // Read outside the try so the warning below can name the unit even when parsing fails.
    String name = elem.get("n");
    try
    {
      // xml read
      String sym = elem.get("s", null);
      double scale = 1.0;
      String scaleStr = elem.get("scale", null);
      // scale defaults to 1.0 and offset to 0.0 when the attribute is absent; a malformed number
      // drops only this unit.
      if (scaleStr != null) scale = (Double.parseDouble(scaleStr));
      double offset = 0.0;
      String offsetStr = elem.get("offset", null);
      if (offsetStr != null) offset = (Double.parseDouble(offsetStr));
      boolean prefix = false;
      String prefixStr = elem.get("prefix", null);
      // Any prefix value other than "true" (in any case) is read as false.
      if (prefixStr != null) prefix = prefixStr.equalsIgnoreCase("true");

      // try to create
      return BUnit.make(name, sym, dim, scale, offset, prefix);
    }
    catch(Exception ex)
    {
      // warning
      Log.getLog("sys.unitdb").warning("Error parsing unit \"" + name + "\" [line " + elem.line() + "] ", ex);
      // Null tells load that this unit was skipped and must not be linked to its quantity.
      return null;
    }
  }

///////////////////////////////////////////////////////////////
// Quantity
///////////////////////////////////////////////////////////////

  /**
   * A Quantity models a set of roughly equivalent units
   * of measurement measured as a group.
   */
  public static class Quantity
  {
    /**
     * Get the name of the quantity.
     */
    public String getName()
    {
      return name;
    }

    /**
     * Get the list of units which model the quantity.
     */
    public BUnit[] getUnits()
    {
      // A copy is returned; the entries may include null for units that failed to parse.
      BUnit[] copy = new BUnit[units.length];
      System.arraycopy(units, 0, copy, 0, copy.length);
      return copy;
    }

    /**
     * Get string representation of the quantity.
     */
    public String toString()
    {
      return name + " (" + dim + ')';
    }

    /** Constructor */
    Quantity(String name, BDimension dim, BUnit[] units)
    {
      this.name = name;
      this.dim = dim;
      this.units = units;
    }

    final String name;
    final BDimension dim;
    final BUnit[] units;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  private static UnitDatabase db;
  private Quantity[] quantities;
}

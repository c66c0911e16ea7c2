package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the base class for ord schemes that provide
 * access to stations via a station protocol.
 */
public abstract class BStationSessionScheme
  extends BOrdScheme
{
  /**
   * The string is the scheme id passed to BOrdScheme. Each station protocol subclass supplies its
   * own id and default port.
   */
  protected BStationSessionScheme(String s) { super(s); }

////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

  /**
   * Get the default IP port this scheme should use.
   */
  public abstract int getDefaultPort();

////////////////////////////////////////////////////////////////
// Getters
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStationSessionScheme.class);
}

package javax.baja.workbench.ord;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BIOrdChooser is an agent which lets the user choose an ord relative
 * to a base object, e.g. from the ord field editor's browse button.
 */
public interface BIOrdChooser
  extends BInterface
{
  /**
   * Let the user choose an ord, starting at the current one: returns
   * the chosen ord, or null if the user cancelled.
   */
  public BOrd openChooser(BWidget owner, BObject base, BOrd current, Context cx);

  /**
   * The Type of the interface, loaded once with the class; every implementing agent shares this
   * one Type.
   */
  public static final Type TYPE = Sys.loadType(BIOrdChooser.class);
}

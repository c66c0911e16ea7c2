package auto;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.workbench.celleditor.BButtonCE;

/**
 * A cell editor of a boolean, as the cell table test uses one: its button's dialog answers the
 * other value.
 */
public class ToggleCE
  extends BButtonCE
{
  /**
   * Answers the opposite of the held boolean; value must be a BBoolean or the cast throws.
   */
  protected BObject dialog() { return BBoolean.make(!((BBoolean)value).getBoolean()); }
}

package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An empty placeholder widget: the default of widget properties
 * which hold nothing.  It takes no space and paints nothing.
 */
public class BNullWidget
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullWidget.class);

  public BNullWidget() {}

  /**
   * Reports itself as null, so holders can tell an empty slot from a real widget.
   */
  public boolean isNull() { return true; }

  public void computePreferredSize()
  {
    setPreferredSize(0, 0);
  }
}

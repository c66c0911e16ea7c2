/*
 * Defines a frozen enum of three display states for a px layer and its components: normal, locked
 * and invisible, with ordinals 0, 1 and 2. The shared instances are built once as static finals,
 * and DEFAULT is normal.
 */
package javax.baja.ui.px;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLayerStatus is used to indicate the display status of a Layer 
 * and its components.
 *
 */
public final class BLayerStatus
  extends BFrozenEnum
{

  public static final int NORMAL = 0;
  public static final int LOCKED     = 1;
  public static final int INVISIBLE      = 2;

  private BLayerStatus(int ordinal) { super(ordinal); }

  @Override
  public final Type getType() { return TYPE; }

  public static final BLayerStatus normal = new BLayerStatus(NORMAL);
  public static final BLayerStatus locked = new BLayerStatus(LOCKED);
  public static final BLayerStatus invisible  = new BLayerStatus(INVISIBLE);

  public static final Type TYPE = Sys.loadType(BLayerStatus.class);
  public static final BLayerStatus DEFAULT = normal;

  /**
   * Both lookups go through the range of the normal instance, so an ordinal or tag resolves to one
   * of the three shared instances.
   */
  public static final BLayerStatus make(int ordinal) { return (BLayerStatus)normal.getRange().get(ordinal, false); }
  public static final BLayerStatus make(String tag) { return (BLayerStatus)normal.getRange().get(tag); }


}

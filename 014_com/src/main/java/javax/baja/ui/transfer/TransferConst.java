package javax.baja.ui.transfer;

/**
 * TransferConst names the transfer actions, as bits so that a drop
 * target can accept several at once.
 */
public interface TransferConst
{
  public static final int ACTION_NONE = 0;
  /**
   * Each action is its own bit, so they combine with | and test with &. For example, copy or move
   * is 0x30.
   */
  public static final int ACTION_COPY = 0x10;
  public static final int ACTION_MOVE = 0x20;
  public static final int ACTION_LINK = 0x40;
  public static final int ACTION_COPY_OR_MOVE = ACTION_COPY | ACTION_MOVE;
}

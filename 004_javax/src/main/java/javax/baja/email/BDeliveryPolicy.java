package javax.baja.email;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDeliveryPolicy is what an incoming account does with a message on the server once it has
 * received it: delete it, or leave it marked as read or as unread.
 */
public final class BDeliveryPolicy
  extends BFrozenEnum
{
  /**
   * These ordinals are the stored values of the frozen enum. Renumbering them changes what saved
   * policies read back as.
   */
  public static final int DELETE = 0;
  public static final int MARK_AS_READ = 1;
  public static final int MARK_AS_UNREAD = 2;

  public static final BDeliveryPolicy delete = new BDeliveryPolicy(DELETE);
  public static final BDeliveryPolicy markAsRead = new BDeliveryPolicy(MARK_AS_READ);
  public static final BDeliveryPolicy markAsUnread = new BDeliveryPolicy(MARK_AS_UNREAD);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeliveryPolicy.class);

  /**
   * Lookups go through the range of the constants below, so they return those shared instances.
   */
  public static BDeliveryPolicy make(int ordinal) { return (BDeliveryPolicy)delete.getRange().get(ordinal, false); }
  public static BDeliveryPolicy make(String tag) { return (BDeliveryPolicy)delete.getRange().get(tag); }

  public static final BDeliveryPolicy DEFAULT = delete;

  /**
   * The constructor is private, so the three constants are the only values.
   */
  private BDeliveryPolicy(int ordinal) { super(ordinal); }
}

package javax.baja.email;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStore is the protocol that an incoming account reads its mailbox with.
 */
public final class BStore
  extends BFrozenEnum
{
  public static final int POP3 = 0;
  public static final int IMAP = 1;

  /**
   * Each instance's ordinal must match the constant it is built from, since make(int) looks the
   * ordinal up in this range.
   */
  public static final BStore pop3 = new BStore(POP3);
  public static final BStore imap = new BStore(IMAP);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStore.class);

  /**
   * The range is reached through pop3, and it holds both values.
   */
  public static BStore make(int ordinal) { return (BStore)pop3.getRange().get(ordinal, false); }
  public static BStore make(String tag) { return (BStore)pop3.getRange().get(tag); }

  /**
   * pop3 is the default store.
   */
  public static final BStore DEFAULT = pop3;

  private BStore(int ordinal) { super(ordinal); }
}

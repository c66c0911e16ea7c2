package javax.baja.user;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUserEvent is fired by the user service's userEvent topic when one of its
 * users changes: the id tells what happened, userName names the user (its
 * slot name in the service).
 */
public final class BUserEvent
  extends BStruct
{
  /** The id of the event of a user removed from the service. */
  public static final int USER_REMOVED = 1;
  /** The id of the event of a user whose enabled property changed. */
  public static final int USER_ENABLED_CHANGED = 2;

  /**
   * The default 0 matches neither USER_REMOVED nor USER_ENABLED_CHANGED, so an event made with the
   * no-argument constructor names no event until setId.
   */
  public static final Property id = newProperty(0, 0, null);
  public int getId() { return getInt(id); }
  public void setId(int v) { setInt(id, v, null); }

  public static final Property userName = newProperty(0, "", null);
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserEvent.class);

  public BUserEvent()
  {
  }

  /**
   * Both properties are set, so the struct names its event and user at once. removed() builds it
   * this way, as new BUserEvent(USER_REMOVED, slot name).
   */
  public BUserEvent(int id, String userName)
  {
    setId(id);
    setUserName(userName);
  }
}

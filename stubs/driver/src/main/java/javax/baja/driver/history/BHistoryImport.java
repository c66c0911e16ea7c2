// Stands in for a part this project does not ship (javax.baja.driver.history).
package javax.baja.driver.history;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryImport copies a history of its device into this station's history
 * database under historyId; the driver's doExecute reads the remote records.
 * makeLocalConfig turns the device's configuration into the local one (local
 * id, this import as source, configOverrides applied).
 */
public abstract class BHistoryImport
  extends BArchiveDescriptor
{
  /** poll the device while the history is viewed (has subscribers) */
  public static final Property onDemandPollEnabled = newProperty(0, false, null);
  public boolean getOnDemandPollEnabled() { return getBoolean(onDemandPollEnabled); }
  public void setOnDemandPollEnabled(boolean v) { setBoolean(onDemandPollEnabled, v, null); }

  public static final Property onDemandPollFrequency = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getOnDemandPollFrequency() { return (BPollFrequency)get(onDemandPollFrequency); }
  public void setOnDemandPollFrequency(BPollFrequency v) { set(onDemandPollFrequency, v, null); }

  /** configuration properties that the local history takes instead of the device's */
  public static final Property configOverrides = newProperty(0, new BComponent(), null);
  public BComponent getConfigOverrides() { return (BComponent)get(configOverrides); }
  public void setConfigOverrides(BComponent v) { set(configOverrides, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImport.class);

  /** Context of an execute posted by an on demand poll that may run later. */
  public static final Context asyncHistoryPoll = new BasicContext();

  /** Context of an execute posted by an on demand poll that is waited for. */
  public static final Context syncHistoryPoll = new BasicContext();

  /**
   * A copy of the device's configuration for the local history: the id is
   * historyId (when set; a shorthand "^name" is the device's history of that
   * name, as the import reads it), the source is this import, and the
   * properties of configOverrides replace those of the same name.
   */
  public BHistoryConfig makeLocalConfig(BHistoryConfig remote)
  {
    BHistoryConfig c = (BHistoryConfig)remote.newCopy(true);
    BHistoryId id = getHistoryId();
    if (!id.isNull()) c.setId(getDevice() == null ? id : id.fromShorthand(getDevice().getName()));
    if (isMounted()) c.setSource(BOrdList.make(getSlotPathOrd()));
    SlotCursor cur = getConfigOverrides().getProperties();
    while (cur.next())
    {
      BValue v = cur.get() instanceof BValue ? (BValue)cur.get() : null;
      if (v == null) continue;
      String name = cur.property().getName();
      if (c.getProperty(name) != null) c.set(name, v.newCopy(true));
      else c.add(name, v.newCopy(true));
    }
    return c;
  }

  /**
   * Add delta to the number of subscribers of the imported history and
   * return the number now (0 reads it).
   */
  public synchronized int updateHistorySubscriptionCount(int delta)
  {
    subscriptions = Math.max(0, subscriptions + delta);
    return subscriptions;
  }

  private int subscriptions;
}

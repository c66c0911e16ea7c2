package com.tridium.nd.sysdef;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.util.BRetryableAction;

import javax.baja.nd.BStationRole;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Retryable action that persists the parent station record to the SysDef provider.
 */
public class BPersistTask extends BRetryableAction
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//  Property "delay"

  /**
   * Slot for the {@code delay} property.
   * @see com.tridium.nd.sysdef.BPersistTask#getDelay
   * @see com.tridium.nd.sysdef.BPersistTask#setDelay
   */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(2), BFacets.make("min", BRelTime.makeSeconds(1)));

  /**
   * Get the {@code delay} property.
   * @see com.tridium.nd.sysdef.BPersistTask#delay
   */
  public BRelTime getDelay() { return (BRelTime)get(delay); }

  /**
   * Set the {@code delay} property.
   * @see com.tridium.nd.sysdef.BPersistTask#delay
   */
  public void setDelay(BRelTime v) { set(delay, v, null); } 

//  Property "retryInterval"

  /**
   * Slot for the {@code retryInterval} property.
   * @see com.tridium.nd.sysdef.BPersistTask#getRetryInterval
   * @see com.tridium.nd.sysdef.BPersistTask#setRetryInterval
   */
  public static final Property retryInterval = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("min", BRelTime.makeSeconds(15)));

  /**
   * Get the {@code retryInterval} property.
   * @see com.tridium.nd.sysdef.BPersistTask#retryInterval
   */
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }

  /**
   * Set the {@code retryInterval} property.
   * @see com.tridium.nd.sysdef.BPersistTask#retryInterval
   */
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); } 

//  Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPersistTask.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////
  // BRetryableAction
  /////////////////////////////////////////////////////////

  protected void doExecution() throws Exception
  {
    ProviderSession session = null;

    try
    {
      // Assumes it lives under a BProviderStation whose parent is the BNiagaraNetwork.
      BNiagaraNetwork network = (BNiagaraNetwork) getParent().getParent();
      session = network.getSysDefProvider().createSession("persist", null);

      BResolveBits bits = session.persist((BProviderStation) getParent());
      // Sync is only scheduled when persisting resolved some bits; NONE means nothing changed.
      if (!bits.equals(BResolveBits.NONE))
      {
        network.scheduleSync(BStationRole.subordinate);
        network.scheduleSync(BStationRole.supervisor);
      }
    }

    finally
    {
      // Exceptions propagate so the retryable action retries, after the session is closed.
      if (session != null)
        session.close();
    }
  }

  /////////////////////////////////////////////////////////
  // Factory
  /////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BPersistTask()
  {
  }

}

// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.point;

import javax.baja.sys.BValue;

/**
 * INiagaraProxyExt is the proxy of a point of a remote station: what its subscription with the
 * remote station needs (message id, point id and type, subscription state and error) and the
 * callbacks of the subscription's steps (see NiagaraProxyExtSupport).
 */
public interface INiagaraProxyExt
{
  /** The number the remote station's messages for this proxy carry. */
  public int getMessageId();

  /** The ord of the remote point at its station. */
  public String getPointId();

  /** The kind of value: "b" boolean, "n" numeric, "e" enum, "s" string, "v" any value. */
  public String getPointType();

  public BSubscriptionState getSubscriptionState();
  public void setSubscriptionState(BSubscriptionState state);

  /** Whether the next subscribe asks for the remote point's actions too. */
  public boolean isActionFetchRequired();

  public boolean isDisabled();

  /** Whether the local point wants the remote value (it is subscribed). */
  public boolean isPointSubscribed();

  public void pendingSubscribe();
  public void sendingSubscribe();
  public void sentSubscribe();
  public void sendingUnsubscribe();
  public void sentUnsubscribe();

  /** The remote value came in. */
  public void readValueOk(BValue value);

  /** The remote station's error for this proxy (null for none). */
  public void setSubscriptionError(String err);
  public String getSubscriptionError();
  public void commitSubscriptionError(String err);

  /** The remote point's actions came in. */
  public void updateActions(BVirtualAction[] actions);

  /** Show where the subscription stands. */
  public void setProxySubscriptionStatus(String status);
}

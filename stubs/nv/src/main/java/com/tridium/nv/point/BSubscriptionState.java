// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.point;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSubscriptionState is where a proxy of a remote point stands in its subscription with the
 * remote station (see NiagaraProxyExtSupport).
 */
public final class BSubscriptionState
  extends BFrozenEnum
{
  public static final int UNSUBSCRIBED = 0;
  public static final int PENDING_SUBSCRIBE = 1;
  public static final int SENDING_SUBSCRIBE = 2;
  public static final int SUBSCRIBED = 3;
  public static final int PENDING_UNSUBSCRIBE = 4;
  public static final int SENDING_UNSUBSCRIBE = 5;
  public static final int PROXY_ERROR = 6;

  public static final BSubscriptionState unsubscribed = new BSubscriptionState(UNSUBSCRIBED);
  public static final BSubscriptionState pendingSubscribe = new BSubscriptionState(PENDING_SUBSCRIBE);
  public static final BSubscriptionState sendingSubscribe = new BSubscriptionState(SENDING_SUBSCRIBE);
  public static final BSubscriptionState subscribed = new BSubscriptionState(SUBSCRIBED);
  public static final BSubscriptionState pendingUnsubscribe = new BSubscriptionState(PENDING_UNSUBSCRIBE);
  public static final BSubscriptionState sendingUnsubscribe = new BSubscriptionState(SENDING_UNSUBSCRIBE);
  public static final BSubscriptionState proxyError = new BSubscriptionState(PROXY_ERROR);

  public static final BSubscriptionState DEFAULT = unsubscribed;

  public static BSubscriptionState make(int ordinal) { return (BSubscriptionState)unsubscribed.getRange().get(ordinal, false); }

  public static BSubscriptionState make(String tag) { return (BSubscriptionState)unsubscribed.getRange().get(tag); }

  private BSubscriptionState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubscriptionState.class);
}

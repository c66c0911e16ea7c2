// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.point;

/**
 * NiagaraProxyExtSupport steps a proxy through its subscription with the remote station:
 * unsubscribed (the client worker picks it when its point is subscribed and the connection is
 * open) to pendingSubscribe, sendingSubscribe and subscribed; back through pendingUnsubscribe
 * and sendingUnsubscribe when its point no longer wants the value; proxyError stays until the
 * proxy starts again. Each step shows on the proxy's subscription status (the error, if any).
 */
public final class NiagaraProxyExtSupport
{
  private static int nextMessageId;

  public static synchronized int newMessageId() { return ++nextMessageId; }

  private static void set(INiagaraProxyExt px, BSubscriptionState s)
  {
    px.setSubscriptionState(s);
    String err = px.getSubscriptionError();
    px.setProxySubscriptionStatus(err != null ? err : s.getTag());
  }

  public static void pendingSubscribe(INiagaraProxyExt px) { set(px, BSubscriptionState.pendingSubscribe); }

  public static void sendingSubscribe(INiagaraProxyExt px) { set(px, BSubscriptionState.sendingSubscribe); }

  /** The subscribe went out: subscribed, unless the proxy moved on meanwhile. */
  public static void sentSubscribe(INiagaraProxyExt px)
  {
    if (px.getSubscriptionState() == BSubscriptionState.sendingSubscribe) set(px, BSubscriptionState.subscribed);
  }

  public static void sendingUnsubscribe(INiagaraProxyExt px) { set(px, BSubscriptionState.sendingUnsubscribe); }

  /** The unsubscribe went out: unsubscribed, unless the proxy moved on meanwhile. */
  public static void sentUnsubscribe(INiagaraProxyExt px)
  {
    if (px.getSubscriptionState() == BSubscriptionState.sendingUnsubscribe) set(px, BSubscriptionState.unsubscribed);
  }

  /** The local point is subscribed: a pending unsubscribe is called off. */
  public static void subscribed(INiagaraProxyExt px)
  {
    if (px.getSubscriptionState() == BSubscriptionState.pendingUnsubscribe) set(px, BSubscriptionState.subscribed);
  }

  /**
   * The proxy no longer holds a subscription: a subscribed one asks to unsubscribe at the
   * remote station; any other goes back to unsubscribed (an error stays).
   */
  public static void unsubscribed(INiagaraProxyExt px)
  {
    BSubscriptionState s = px.getSubscriptionState();
    if (s == BSubscriptionState.subscribed) set(px, BSubscriptionState.pendingUnsubscribe);
    else if (s != BSubscriptionState.proxyError || px.getSubscriptionError() == null) set(px, BSubscriptionState.unsubscribed);
  }

  /** The proxy cannot subscribe (its error says why). */
  public static void proxyError(INiagaraProxyExt px) { set(px, BSubscriptionState.proxyError); }

  /** The connection closed: the remote station holds no subscription of the proxy any more. */
  public static void close(INiagaraProxyExt px)
  {
    if (px.getSubscriptionState() != BSubscriptionState.proxyError) set(px, BSubscriptionState.unsubscribed);
  }

  /** The remote station's error for the proxy (null when it has none). */
  public static void setSubscriptionError(INiagaraProxyExt px, String err)
  {
    px.commitSubscriptionError(err);
    px.setProxySubscriptionStatus(err != null ? err : px.getSubscriptionState().getTag());
  }

  public static String toTraceString(INiagaraProxyExt px)
  {
    return "[" + px.getMessageId() + "] " + px.getPointId() + " " + px.getSubscriptionState() +
      (px.getSubscriptionError() == null ? "" : " " + px.getSubscriptionError());
  }

  private NiagaraProxyExtSupport() {}
}

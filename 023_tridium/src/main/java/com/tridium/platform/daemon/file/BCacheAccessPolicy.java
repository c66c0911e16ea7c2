package com.tridium.platform.daemon.file;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCacheAccessPolicy is how a daemon file lookup treats what is known of the daemon's files:
 * lazyFetch uses it, forceFetch reads the files again.
 */
public final class BCacheAccessPolicy
  extends BFrozenEnum
{
  /**
   * These ordinals are the enum's values; lazyFetch (0) is the default.
   */
  public static final int LAZY_FETCH = 0;
  public static final int FORCE_FETCH = 1;

  public static final BCacheAccessPolicy lazyFetch = new BCacheAccessPolicy(LAZY_FETCH);
  public static final BCacheAccessPolicy forceFetch = new BCacheAccessPolicy(FORCE_FETCH);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCacheAccessPolicy.class);

  /**
   * Looks the value up by ordinal in the enum's range.
   */
  public static BCacheAccessPolicy make(int ordinal) { return (BCacheAccessPolicy)lazyFetch.getRange().get(ordinal, false); }
  public static BCacheAccessPolicy make(String tag) { return (BCacheAccessPolicy)lazyFetch.getRange().get(tag); }

  /**
   * DEFAULT is the lazyFetch object itself, so == finds them equal.
   */
  public static final BCacheAccessPolicy DEFAULT = lazyFetch;

  private BCacheAccessPolicy(int ordinal) { super(ordinal); }
}

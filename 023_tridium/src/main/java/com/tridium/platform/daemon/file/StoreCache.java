package com.tridium.platform.daemon.file;

import java.util.HashMap;

/**
 * StoreCache keeps the daemon file stores that one install looks at, by path.
 */
public class StoreCache
  extends HashMap
{
}

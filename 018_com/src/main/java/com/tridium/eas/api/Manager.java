/*
 * Holds one static EasSession; get returns null until set is called.
 */
package com.tridium.eas.api;

public class Manager {
	private static EasSession mgr = null;

  public static EasSession get() {
		return mgr;
	}
	
  public static void set(EasSession m) {
		mgr = m;
	}

	
}

/*
 * Holds a lower-cased blacklist of property names, built once at class load from pinnumber plus
 * the semicolon-separated niagara.sqlSchemeBlacklist.properties system property, and checks names
 * and SQL text against it.
 */
package com.tridium.rdb;

import java.util.StringTokenizer;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.nre.util.Array;

public abstract class RdbmsUtil {

  private static Array BLACKLIST_PROPERTIES;

  static {
    String blacklist = System.getProperty("niagara.sqlSchemeBlacklist.properties", null);
    BLACKLIST_PROPERTIES = new Array();
    // Always blacklist the pin number property
    BLACKLIST_PROPERTIES.add("pinnumber");
    if(blacklist!=null) {
      StringTokenizer tokens = new StringTokenizer(blacklist, ";");
      while(tokens.hasMoreTokens()) {
        try {
          BLACKLIST_PROPERTIES.add(tokens.nextToken().toLowerCase());
        } catch(Exception e) {
          System.out.println("Could not parse properties for sql scheme blacklist.");
          e.printStackTrace();
        }
      }
    }
  }

  public static void checkSqlBody(String sqlBody) {
    String lower = sqlBody.toLowerCase();
    for(int i=0; i < BLACKLIST_PROPERTIES.size(); i++) {
      // A plain substring test on the lower-cased SQL, so select PinNumber from t is rejected, as
      // is any longer word containing an entry.
      if(lower.indexOf(BLACKLIST_PROPERTIES.get(i).toString()) > -1) {
        throw new BajaRuntimeException();
      }
    }
  }

  /**
   * An exact, case-sensitive match, so callers must lower-case the name first.
   */
  public static boolean isBlacklistProperty(String name) {
    return BLACKLIST_PROPERTIES.contains(name);
  }
}

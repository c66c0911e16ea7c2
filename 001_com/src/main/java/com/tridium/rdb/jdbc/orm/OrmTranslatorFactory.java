/*
 * Caches column translators per dialect instance and value type, building each with
 * BColumnTranslator.makeTranslator on first request and reusing it afterwards; the synchronized
 * lookup guards the shared nested maps.
 */
package com.tridium.rdb.jdbc.orm;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;

import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BValue;
import javax.baja.sys.Type;

public abstract class OrmTranslatorFactory
{
  public static synchronized BColumnTranslator get(RdbmsDialect dialect, BValue value)
  {  
    // The outer key is the dialect's identity hash as text, not equals(), so each dialect object
    // gets its own inner map.
    Map map = (Map)BY_DIALECT.get(String.valueOf(System.identityHashCode(dialect)));
    if (map == null) 
    {
      map = new HashMap();
      
      BY_DIALECT.put(String.valueOf(System.identityHashCode(dialect)), map);
    }
    
    Type type = value.getType();
    // Inner maps key on the type's string form, so values of one type share a translator.
    BColumnTranslator trans = (BColumnTranslator)map.get(type.toString());
    if (trans == null)
    {
      trans = BColumnTranslator.makeTranslator(dialect, value);
      map.put(type.toString(), trans);
    }
    
    return trans;
  }
  
  private final static Map BY_DIALECT = new HashMap();
}

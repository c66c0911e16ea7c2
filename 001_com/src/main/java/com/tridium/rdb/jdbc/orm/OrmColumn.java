/*
 * Pairs a column name with a translator that OrmTranslatorFactory picks from the dialect and a
 * sample value, then uses that translator to bind values into prepared statements and read them
 * back from result sets. The value field holds a current value that callers may read or replace;
 * it starts as the given default, or as null.
 */
package com.tridium.rdb.jdbc.orm;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * Wrapper for ORM column.
 */
public class OrmColumn  
{
	
// Construction

  public OrmColumn(RdbmsDialect dialect, String name, BValue defValue)
  { 
    if (dialect == null) throw new NullPointerException();
    if (name == null) throw new NullPointerException();
    if (defValue == null) throw new NullPointerException();

    this.name = name;
  	value = defValue;
    translator = OrmTranslatorFactory.get(dialect, defValue);
  }
  
  public OrmColumn(RdbmsDialect dialect, String name, Type type)
  { 
    if (dialect == null) throw new NullPointerException();
    if (name == null) throw new NullPointerException();
    if (type == null) throw new NullPointerException();
    
    this.name = name;
    this.value = null;
    
    // With no default value, a fresh instance of the type serves only to pick the translator;
    // value stays null until setValue is called.
    BValue instance = (BValue)type.getInstance();  
  	translator = OrmTranslatorFactory.get(dialect, instance);
  }

  public String toString()
  {
    return "[OrmColumn name:"+name+", translator:"+translator.getType()+", value:"+value+"]";
  }
  
  /**
   * The overloads without a Context pass null to the translator in its place.
   */
  public void setPreparedValue(RdbmsPreparedStatement p, int field, BValue value)
  {
  	this.translator.setPreparedStatementValue(p, field, value, null);
  }
  
  public void setPreparedValue(RdbmsPreparedStatement p, int field, BValue value, Context cx)
  {
  	this.translator.setPreparedStatementValue(p, field, value, cx);
  }  
  
  public BValue getResultValue(RdbmsResultSet r, int field)
  {
  	return translator.getResultSetValue(r, field, null);
  }

  public BValue getResultValue(RdbmsResultSet r, int field, Context cx)
  {
  	return translator.getResultSetValue(r, field, cx);
  }  
  
  public String getName() { return name; }
  
  public BValue getValue() { return value; }

  public BColumnTranslator getTranslator() { return translator; }
  
  public void setValue(BValue value) { this.value = value; }

// Private Data

  private final String name;
  private BValue value;
  private final BColumnTranslator translator;
  
}

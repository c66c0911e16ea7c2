/*
 * Abstract base for converting between one Baja value type and a SQL column. Each subclass reports
 * its SQL type, binds a value into a prepared statement at a parameter index, and reads a value
 * back from a result set. makeTranslator picks the subclass from the value type's registered
 * translator agent and builds it by reflection. Every translator keeps the dialect and the value's
 * Type, which subclasses consult to choose a storage form and to get an instance when decoding.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.lang.reflect.Constructor;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.BIAgent;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
  * BColumnTranslator is responsible for translating from
  * a BValue type to a corresponding SQL type and vice versa.
  */
public abstract class BColumnTranslator
  extends BObject
  implements BIAgent
{

  protected BColumnTranslator(RdbmsDialect dialect, BValue value)
  {
    this.dialect = dialect;
    // Only the value's Type is kept, not the value itself; BFixedWidthTranslator, for one, uses it
    // to get an instance to decode into.
    valueType = value.getType();
  }

  /**
   * Make a translator based on the type of the BValue specified.
   *
   * @param value a BValue of the type to translate.
   */
  public static BColumnTranslator makeTranslator(RdbmsDialect dialect, BValue value)
  {
    Type valueType = value.getType();
    Class<?> agentClass;
    try
    {
      // Takes the default agent of type BColumnTranslator registered on the value's type and
      // resolves it to its Java class.
      agentClass = valueType.getInstance().getAgents().filter(AGENT_FILTER).getDefault()
        .getAgentType().getTypeSpec().getResolvedType().getTypeClass();
    }
    catch (NoSuchAgentException ex)
    {
      // With no registered translator, any BSimple falls back to BSimpleTranslator; any other type
      // fails here.
      if (valueType.is(BSimple.TYPE))
      {
        return new BSimpleTranslator(dialect, value);
      }
      throw new BajaRuntimeException("Could not create SqlTranslator for " + valueType);
    }

    try
    {
      Class[] argTypes = new Class[]{RdbmsDialect.class, BValue.class};

      // find the constructor with argument types (RdbmsDialect, BValue)...
      Constructor<?> constructor = agentClass.getConstructor(argTypes);
      Object[] args = {dialect, value};
      // Each translator subclass needs a public (RdbmsDialect, BValue) constructor, since
      // getConstructor finds only public ones; a missing or throwing constructor surfaces as a
      // BajaRuntimeException.
      return (BColumnTranslator)constructor.newInstance(args);
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException("Could not create SqlTranslator for " + valueType, ex);
    }
  }

  public abstract BSqlType getSqlType();

  public abstract void setPreparedStatementValue(
    RdbmsPreparedStatement preparedStatement, int index, BValue value, Context cx);

  public abstract BValue getResultSetValue(
    RdbmsResultSet resultSet, int index, Context cx);

  /** The text of the rdb module. */
  protected Lexicon getLexicon()
  {
    return Lexicon.make("rdb");
  }

  protected final RdbmsDialect getDialect()
  {
    return dialect;
  }

  protected final Type getValueType()
  {
    return valueType;
  }

  private final RdbmsDialect dialect;
  private final Type valueType;

////////////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BColumnTranslator.class);
  private static AgentFilter AGENT_FILTER = AgentFilter.is(BColumnTranslator.TYPE);
}

/*
 * Maps BBoolean values to a boolean column or, for dialects without a boolean type, to a string
 * column holding "1" or "0". Writing and reading check the same dialect flag, so a read expects
 * the encoding that the write chose.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BBooleanTranslator supports BBoolean BValues stored in a column.
  *
  *
  */
public class BBooleanTranslator
  extends BColumnTranslator
{

  public BBooleanTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  public BSqlType getSqlType()
  {
    return BSqlType.sqlBoolean;
  }

  public void setPreparedStatementValue(
    RdbmsPreparedStatement preparedStatement, int index, BValue value, Context cx)
  {
    boolean boo = ((BBoolean)value).getBoolean();
    if (getDialect().supportsBooleanType())
    {
      preparedStatement.setBoolean(index, boo);
    }
    else // Simulate (with a string one will hope)
    {
      // true is written as "1" and false as "0", the only two strings getResultSetValue accepts
      // back.
      preparedStatement.setString(index, (boo ? "1" : "0"));
    }
  }

  public BValue getResultSetValue(
    RdbmsResultSet resultSet, int index, Context cx)
  {
    if (getDialect().supportsBooleanType())
    {
      boolean boo = resultSet.getBoolean(index);
      return BBoolean.make(boo);
    }
    else // Simulate (with a string one will hope)
    {
      String strBoo = resultSet.getString(index);
      // Only the exact strings "1" and "0" decode; any other text, such as "true" or "Y", throws a
      // BajaRuntimeException that quotes the value found.
      if (strBoo.equals("1"))
      {
        return BBoolean.TRUE;
      }
      else if (strBoo.equals("0"))
      {
        return BBoolean.FALSE;
      }
      else
      {
        throw new BajaRuntimeException("Could not decode boolean value from '" + strBoo + "'");
      }
    }
  }

////////////////////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBooleanTranslator.class);

}

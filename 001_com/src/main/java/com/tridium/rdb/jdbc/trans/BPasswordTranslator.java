package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.exception.PasswordCipherException;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.sql.Types;

import javax.baja.log.Log;
import javax.baja.security.BPassword;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPasswordTranslator is a translator for mapping SQL VARCHAR
 * columns to the BPassword type.
 */
public class BPasswordTranslator
  extends BColumnTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BPasswordTranslator(RdbmsDialect dialect, BValue value)
  {
    // The dialect supplies the AES encoder used for both writing and reading.
    super(dialect, value);
  }

  ////////////////////////////////////////////////////////////////////
// BColumnTranslator Callbacks
////////////////////////////////////////////////////////////////////

  /**
   * Overriden method which returns "sqlVarchar".
   */
  public BSqlType getSqlType()
  {
    // The stored value is the encrypted text, so the column holds a string rather than the raw
    // password.
    return BSqlType.sqlVarchar;
  }

  /**
   * Overriden method which encrypts the password and calls {@link
   * RdbmsPreparedStatement#setString setString} on
   * the passed prepared statement. Note if the
   * BPassword is empty then SQL NULL is used.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement ps, int index, BValue value, Context cx)
  {
    try
    {
      // Null or non-password values are treated as empty instead of throwing a cast error.
      BPassword password = value == null || !(value instanceof BPassword) ? null : (BPassword)value;
      String str = password != null ? password.getValue() : "";
      // An empty password is stored as SQL NULL and is never passed to the encoder.
      if ("".equals(str))
      {
        ps.setNull(index, Types.VARCHAR);
      }
      else
      {
        ps.setString(index, getDialect().getAesEncoder().encrypt(str));
      }
    }
    catch (Exception ex)
    {
      LOG.error("Error in encoding the input string.", ex);
      // Any failure, including one from setString itself, is reported as the same cipher
      // exception.
      throw new PasswordCipherException(getLexicon().getText("rdb.passwordCipherException.message"));
    }
  }

  /**
   * Override method which calls {@link
   * RdbmsResultSet#getString getString}, decrypts it and then
   * converts the result to a BPassword.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    String str = null;
    try
    {
      String val = rs.getString(index);
      // Decryption uses the dialect's current key, so rows written under another key end up in the
      // catch below.
      str = getDialect().getAesEncoder().decrypt(val);
    }
    catch (Exception ex)
    {
      LOG.error("Error in decoding the value, probably the key is bad.", ex);
      throw new PasswordCipherException(getLexicon().getText("rdb.passwordCipherException.message"));
    }
    // A null result from decrypt falls back to the default password value.
    str = str != null ? str : BPassword.DEFAULT.getValue();

    return BPassword.make(str);
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPasswordTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final Log LOG = Log.getLog("rdb");
}

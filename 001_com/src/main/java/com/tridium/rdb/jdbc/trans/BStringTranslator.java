package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringTranslator is used for mapping SQL VARCHAR columns
 * to a BString. If facet CLOB is set to true then the column
 * is assumed to be a character based BLOB.
 */
public class BStringTranslator
  extends BColumnTranslator
{
  ////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Constructor for building programmatically.
   */
  public BStringTranslator(RdbmsDialect dialect, BValue value)
  {
    // The dialect decides below how CLOB values are written.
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
    // This is reported even when the CLOB facet is used, since the facet is read from the Context
    // at each call.
    return BSqlType.sqlVarchar;
  }

  /**
   * Override method which, if the facet {@link #CLOB} is
   * specified, either sets a character stream on the prepared
   * statement or calls {@link RdbmsDialect#setClobValue setClobValue}
   * on the dialect, otherwise {@link
   * RdbmsPreparedStatement#setString setString} is
   * called on the passed in prepared statement.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement ps, int index, BValue value, Context cx)
  {
    String data = ((BString)value).getString();
    // Without a Context, or with the facet absent or false, the plain string path is used.
    if (cx != null && cx.getFacets().getb(CLOB, false))
    {
      // Dialects that use the default CLOB translator take a JDBC character stream; others write
      // through their own setClobValue.
      if (getDialect().usesDefaultClobTranslator())
      {
        // The length given is the char count, for example 5 for "hello".
        ps.setCharacterStream( index, 
                               new StringReader(data), 
                               data.length() );
      }
      else
      {
        getDialect().setClobValue(ps, index, data);
      }
    }
    else
    {
      ps.setString( index, data );
    }
  }

  /**
   * Overriden method which reads the column's character stream
   * if the facet {@link #CLOB} is specified, otherwise,
   * {@link RdbmsResultSet#getString getString} is called.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int index, Context cx)
  {
    // The read path must use the same facet as the write path, or CLOB data is read as a plain
    // string.
    if (cx != null && cx.getFacets().getb(CLOB, false))
    {
      try
      {
        Reader reader = rs.getCharacterStream(index);
        // A null stream means SQL NULL, which reads back as the default BString.
        if (reader == null) return BString.DEFAULT;
        
        StringBuffer buf = new StringBuffer();
        char[] cbuf = new char[1024];
        int numRead;
        
        // Reading continues until read returns -1; a zero-length read appends nothing and loops
        // again.
        while((numRead = reader.read(cbuf, 0, 1024)) >= 0)
        {
          buf.append(cbuf, 0, numRead);
        }
        
        return BString.make( buf.toString() );
      }
      catch (IOException ioe)
      {
        throw new BajaRuntimeException(ioe);
      }
    }
    else
    {
      String val = rs.getString( index );
      // SQL NULL reads back as an empty string, so NULL and "" cannot be told apart afterward.
      if (val == null)
      {
        val = "";
      }
      return BString.make( val );
    }
  }

  ////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////

  /** Facet indicating the string represents character based BLOB data. */
  private static final String CLOB = "clob";

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStringTranslator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}

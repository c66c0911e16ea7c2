package javax.baja.rdb.sql;

import com.tridium.rdb.RdbmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSqlScheme resolves "sql:&lt;select&gt;" against the database (BRdbms) that the
 * ord before it resolves to: the select runs on a connection of that database
 * and each row becomes a component with one property per column.
 */
public class BSqlScheme
  extends BOrdScheme
{
  public static final BSqlScheme INSTANCE = new BSqlScheme();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlScheme.class);

  protected BSqlScheme()
  {
    super(SqlQuery.SCHEME);
  }

  public OrdQuery parse(String body)
  {
    return new SqlQuery(body);
  }

  /**
   * Resolves to a component that holds the rows as children row1, row2, ...
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws UnresolvedException
  {
    final BComponent rows = new BComponent();
    try
    {
      resolve(new SqlSchemeConsumer()
      {
        public void acceptRow(BComponent row) { rows.add("row" + (rows.getSlotCount() + 1), row); }
      }, base, query);
    }
    catch (Exception e)
    {
      throw new UnresolvedException(query.toString(), e);
    }
    return new OrdTarget(base, rows);
  }

  /**
   * Runs the query's SQL on the database the base resolves to and gives each
   * row to the consumer. SQL that names a blacklisted property is refused.
   */
  public void resolve(SqlSchemeConsumer consumer, OrdTarget base, OrdQuery query)
    throws Exception
  {
    BRdbms rdbms = findRdbms(base.get());
    if (rdbms == null)
      throw new UnresolvedException("sql: base is not a database: " + base.get());
    String sql = query.getBody();
    RdbmsUtil.checkSqlBody(sql);

    Connection con = rdbms.getConnection(rdbms.getUserName(), rdbms.getPassword());
    try
    {
      PreparedStatement stmt = con.prepareStatement(sql);
      try
      {
        ResultSet rs = stmt.executeQuery();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next())
        {
          BComponent row = new BComponent();
          for (int i = 1; i <= md.getColumnCount(); i++)
          {
            String name = md.getColumnLabel(i);
            if (RdbmsUtil.isBlacklistProperty(name.toLowerCase())) continue;
            row.add(SlotPath.escape(name), toValue(rs.getObject(i)));
          }
          consumer.acceptRow(row);
        }
        rs.close();
      }
      finally
      {
        stmt.close();
      }
    }
    finally
    {
      con.close();
    }
  }

  private static BRdbms findRdbms(BObject obj)
  {
    if (!(obj instanceof BComplex)) return null;
    for (BComplex c = (BComplex)obj; c != null; c = c.getParent())
      if (c instanceof BRdbms) return (BRdbms)c;
    return null;
  }

  private static BValue toValue(Object v)
  {
    if (v == null) return BString.make("");
    if (v instanceof Boolean) return BBoolean.make(((Boolean)v).booleanValue());
    if (v instanceof Integer || v instanceof Short || v instanceof Byte) return BInteger.make(((Number)v).intValue());
    if (v instanceof Long) return BLong.make(((Long)v).longValue());
    if (v instanceof Number) return BDouble.make(((Number)v).doubleValue());
    if (v instanceof Timestamp) return BAbsTime.make(((Timestamp)v).getTime());
    if (v instanceof java.util.Date) return BAbsTime.make(((java.util.Date)v).getTime());
    if (v instanceof byte[])
    {
      StringBuilder hex = new StringBuilder();
      for (byte b : (byte[])v) hex.append(String.format("%02x", b & 0xff));
      return BString.make(hex.toString());
    }
    return BString.make(v.toString());
  }
}

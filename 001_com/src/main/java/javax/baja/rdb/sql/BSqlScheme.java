package javax.baja.rdb.sql;

import java.sql.Connection;
import java.util.ArrayList;

import com.tridium.rdb.BResultSetTable;
import com.tridium.rdb.RdbmsUtil;


import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsSession;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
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
   * Resolves to the result of the select: a table (BResultSetTable) whose
   * rows are components with one property per column.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws UnresolvedException
  {
    // Rows are collected in the order the consumer gets them. An exception from the query or from
    // any row becomes one UnresolvedException that carries the query text, so a caller never gets
    // part of a table.
    final ArrayList rows = new ArrayList();
    try
    {
      resolve(new SqlSchemeConsumer()
      {
        public void acceptRow(BComponent row) { rows.add(row); }
      }, base, query);
    }
    catch (Exception e)
    {
      throw new UnresolvedException(query.toString(), e);
    }
    return new OrdTarget(base, new BResultSetTable((BComponent[])rows.toArray(new BComponent[rows.size()])));
  }

  /**
   * Runs the query's SQL on the database the base resolves to (a database, a
   * component in one, or an rdbms session) and gives each row to the
   * consumer. SQL that names a blacklisted property is refused.
   */
  public void resolve(SqlSchemeConsumer consumer, OrdTarget base, OrdQuery query)
    throws Exception
  {
    // A session gives its database. Any other complex object gives the nearest BRdbms among itself
    // and its parents.
    BRdbms rdbms = findRdbms(base.get());
    if (rdbms == null)
      throw new UnresolvedException("sql: base is not a database: " + base.get());
    String sql = query.getBody();
    // The SQL is checked before a connection is opened, so refused SQL never reaches the database.
    RdbmsUtil.checkSqlBody(sql);
    // The connection is closed even when load throws part way through the rows.
    try (Connection con = rdbms.getConnection(rdbms.getUserName(), rdbms.getPassword()))
    {
      BResultSetTable.load(consumer, con, sql, rdbms.getRdbmsContext());
    }
  }

  /**
   * Returns null for a non-complex object, and for a complex object with no BRdbms above it.
   */
  private static BRdbms findRdbms(BObject obj)
  {
    if (obj instanceof BRdbmsSession) return ((BRdbmsSession)obj).getDatabase();
    if (!(obj instanceof BComplex)) return null;
    // The walk starts at the object itself, so a BRdbms base resolves to itself.
    for (BComplex c = (BComplex)obj; c != null; c = c.getParent())
      if (c instanceof BRdbms) return (BRdbms)c;
    return null;
  }
}

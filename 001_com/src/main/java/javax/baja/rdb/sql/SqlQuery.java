package javax.baja.rdb.sql;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;

/**
 * SqlQuery is the ord query "sql:&lt;select statement&gt;": its body is the SQL
 * text that is run on the database the ord resolves to before it.
 */
public class SqlQuery
  implements OrdQuery
{
  public SqlQuery(String body)
  {
    this.body = body;
  }

  public String getScheme() { return SCHEME; }

  public String getBody() { return body; }

  public boolean isHost() { return false; }

  public boolean isSession() { return false; }

  /**
   * Normalizing leaves the query list as it is, so an sql query is never merged with or removed by
   * its neighbours.
   */
  public void normalize(OrdQueryList list, int index) { }

  /**
   * Gives "sql:" followed by the body; BSqlScheme uses this as its UnresolvedException message.
   */
  public String toString() { return SCHEME + ':' + body; }

  /** id of the ord scheme of sql queries */
  public static final String SCHEME = "sql";

  private final String body;
}

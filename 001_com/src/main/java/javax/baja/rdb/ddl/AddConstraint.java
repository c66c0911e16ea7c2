/*
 * Builds an ALTER TABLE ... ADD statement for a constraint. The table name is passed to
 * Constraint.getDdl as well, because that method hands it to the dialect's clustering clause.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * Adds a column constraint (UNIQUE, PRIMARY KEY, FOREIGN KEY).
 */
public class AddConstraint implements DdlCommand
{
  public AddConstraint(String tableName, Constraint c)
  {
    this.tableName = tableName;
    this.constraint = c;
  }

  public String getDdl(RdbmsContext context)
  {
    RdbmsDialect dialect = (RdbmsDialect)context;
    StringBuffer buf = new StringBuffer();
    buf.append("ALTER TABLE ")
       .append(tableName)
       .append(" ADD ")
       .append(constraint.getDdl(dialect, tableName));
    return buf.toString();
  }

  public String getTableName() { return tableName; }
  public Constraint getConstraint() { return constraint; }

  private final String tableName;
  private final Constraint constraint;
}

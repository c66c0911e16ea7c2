/*
 * Builds an ALTER TABLE statement that adds one column to a table, taking the column definition
 * from Column.getDdl, which uses its create form, so identity clauses and NOT NULL are always
 * kept.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

public class AddColumn
  implements DdlCommand
{
  public AddColumn(String tableName, Column column)
  {
    this.tableName = tableName;
    this.column = column;
  }

  public String getDdl(RdbmsContext context)
  {
    // The context must be an RdbmsDialect or this cast throws ClassCastException.
    RdbmsDialect dialect = (RdbmsDialect)context;
    StringBuffer buf = new StringBuffer();
    buf.append("ALTER TABLE ")
       .append(tableName)
       .append(" ADD ")
       .append(column.getDdl(dialect));
    return buf.toString();
  }

  public String getTableName() { return tableName; }
  public Column getColumn() { return column; }

  private final String tableName;
  private final Column column;
}

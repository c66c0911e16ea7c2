/*
 * Builds an ALTER TABLE ... DROP COLUMN statement. It first checks whether the dialect can drop
 * columns at all, and throws a BajaRuntimeException naming the dialect class when it cannot.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;
import javax.baja.sys.BajaRuntimeException;

public class DropColumn
  implements DdlCommand
{
  public DropColumn(String tableName, String columnName)
  {
    this.tableName = tableName;
    this.columnName = columnName;
  }

  public String getDdl(RdbmsContext context)
  {
    RdbmsDialect dialect = (RdbmsDialect)context;
    // The check comes before any text is built, so an unsupported dialect fails without producing
    // a statement.
    if (!dialect.supportsDropColumn())
      throw new BajaRuntimeException(dialect.getClass().getName() +
             " does not support ALTER TABLE DROP COLUMN");
    StringBuffer buf = new StringBuffer();
    buf.append("ALTER TABLE ").append(tableName)
       .append(" DROP COLUMN ").append(columnName);
    return buf.toString();
  }

  public String getTableName() { return tableName; }
  public String getColumnName() { return columnName; }
  
  private final String tableName;
  private final String columnName;
}

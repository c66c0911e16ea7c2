/*
 * Builds DROP INDEX text, with the dialect writing the whole statement from the table name and the
 * index name.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * Drops an index from a table.
 */
public class DropIndex
  implements DdlCommand
{
  /**
   * The arguments come table first, then index, in the opposite order to the field declarations.
   */
  public DropIndex(String tableName, String indexName)
  {
    this.indexName = indexName;
    this.tableName = tableName;
  }

  public String getDdl(RdbmsContext context)
  {
    RdbmsDialect db = (RdbmsDialect)context;
    return db.getDropIndex(tableName,indexName);
  }

  public String getIndexName() { return indexName; }
  public String getTableName() { return tableName; }

  private final String indexName;
  private final String tableName;
}

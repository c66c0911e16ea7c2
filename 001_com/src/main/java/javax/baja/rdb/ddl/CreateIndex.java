package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

/**
 * CreateIndex holds the index clauses that constraints share.
 */
public class CreateIndex
{
  /**
   * The clustering clause ("CLUSTERED " or "NONCLUSTERED ") of an index on
   * the table, or "" when the choice is left to the database or the
   * database has no such clause.
   */
  public static String clusteredDdl(RdbmsDialect db, String tableName, BClustered flag)
  {
    // tableName is not used. A null flag counts as unspecified.
    if (flag == null || flag == BClustered.unspecified || !db.supportsClusteredIndex()) return "";
    return flag == BClustered.clustered ? "CLUSTERED " : "NONCLUSTERED ";
  }
}

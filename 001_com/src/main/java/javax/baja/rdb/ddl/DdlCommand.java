package javax.baja.rdb.ddl;

import javax.baja.rdb.RdbmsContext;

/**
 * DdlCommand is one statement that changes the structure of a database
 * (ALTER TABLE, DROP INDEX, ...), written in the SQL of the given database.
 */
public interface DdlCommand
{
  /** The statement in the SQL of the database of context (an RdbmsDialect). */
  public String getDdl(RdbmsContext context);
}

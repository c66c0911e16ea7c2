package javax.baja.rdb;

/**
 * RdbmsContext is what a database (BRdbms) tells the code that reads and
 * writes its rows about the way its SQL works. RdbmsDialect is the full form.
 */
public interface RdbmsContext
{
  /**
   * The name of the database product this context is for, e.g. "PostgreSQL".
   */
  public String getProductName();
}

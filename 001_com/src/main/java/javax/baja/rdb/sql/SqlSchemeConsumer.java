package javax.baja.rdb.sql;

import javax.baja.sys.BComponent;

/**
 * SqlSchemeConsumer takes the rows of an sql query one by one, each as a
 * component with one property per column.
 */
public interface SqlSchemeConsumer
{
  /**
   * If this throws, the remaining rows are not delivered and BSqlScheme.resolve passes the
   * exception on.
   */
  public void acceptRow(BComponent row)
    throws Exception;
}

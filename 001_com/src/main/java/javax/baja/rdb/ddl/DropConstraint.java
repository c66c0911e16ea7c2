/*
 * Builds the statement that drops a constraint. A constraint known only by name gets generic ALTER
 * TABLE ... DROP CONSTRAINT text. A full Constraint object is handed to the dialect, which writes
 * its own syntax.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * Drops a column constraint (UNIQUE, PRIMARY KEY, FOREIGN KEY).
 */
public class DropConstraint
  implements DdlCommand
{
  /**
   * Exactly one of constraintName and constraint is set; getDdl checks constraint for null to
   * choose the form.
   */
  public DropConstraint(String tableName, String constraintName)
  {
    this.tableName = tableName;
    this.constraintName = constraintName;
    this.constraint = null;
  }
  
  public DropConstraint(String tableName, Constraint constraint)
  {
    this.tableName = tableName;
    this.constraintName = null;
    this.constraint = constraint;
  }

  public String getDdl(RdbmsContext context)
  {
    // The cast is done even for the name-only form, so a context that is not an RdbmsDialect
    // throws here in both cases.
    RdbmsDialect dialect = (RdbmsDialect)context;

    if (constraint == null)
    {
      return "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName;
    }
    else
    {
      return dialect.getDropConstraint(tableName, constraint);
    }
  }

  public String getTableName() { return tableName; }
  public String getConstraintName() { return constraintName; }
  public Constraint getConstraint() { return constraint; }
  
  private final String tableName;
  private final String constraintName;
  private final Constraint constraint;
}

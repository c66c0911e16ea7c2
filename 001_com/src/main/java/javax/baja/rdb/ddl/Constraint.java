/*
 * Describes a named UNIQUE, PRIMARY KEY or FOREIGN KEY constraint over one or more columns and
 * renders its CONSTRAINT clause for AddConstraint or for table creation. Private constructors fill
 * every field. Non-foreign-key constraints keep null reference fields, and the reference getters
 * reject them. getDdl asks the dialect for the ON DELETE text and asks CreateIndex for the
 * clustering text, so the output depends on the RdbmsContext passed in, which must be an
 * RdbmsDialect.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * Specification of column constraint (UNIQUE, PRIMARY KEY, FOREIGN KEY).
 */
public class Constraint
{

  /**
   * The columns array is stored without copying, so later changes to it show up in the generated
   * DDL and in getColumns.
   */
  public static Constraint makeUnique(String name, String[] columns)
  {
    return new Constraint(name, columns, UNIQUE);
  }

  public static Constraint makeUnique(String name, String[] columns, BClustered flag)
  {
    return new Constraint(name, columns, UNIQUE, flag);
  }

  public static Constraint makePrimaryKey(String name, String[] columns)
  {
    return new Constraint(name, columns, PRIMARY_KEY);
  }

  public static Constraint makePrimaryKey(String name, String[] columns, BClustered flag)
  {
    return new Constraint(name, columns, PRIMARY_KEY,flag);
  }

  /**
   * onDelete must not be null, because getDdl reads its ordinal for the ON DELETE clause.
   */
  public static Constraint makeForeignKey(String name,
                                          String[] columns,
                                          String refTable,
                                          String[] refColumns,
                                          BOnDelete onDelete)
  {
    return new Constraint(name, columns, refTable, refColumns, onDelete);
  }
    
  public static Constraint makeUnique(String name, String column)
  {
    return new Constraint(name, new String[]{column}, UNIQUE);
  }

  public static Constraint makePrimaryKey(String name, String column)
  {
    return new Constraint(name, new String[]{column}, PRIMARY_KEY);
  }

  public static Constraint makeForeignKey(String name,
                                          String column,
                                          String refTable,
                                          String refColumn,
                                          BOnDelete onDelete)
  {
    return new Constraint(name, new String[]{column}, refTable, new String[]{refColumn}, onDelete);
  }
  
  /**
   * Constraints built without a BClustered flag default to BClustered.unspecified, and the
   * foreign-key fields stay null.
   */
  private Constraint(String name, String[] columns, int type)
  {
    this.name = name;
    this.columns = columns;
    this.type = type;
    this.clustered = BClustered.unspecified;
    this.refTable = null;
    this.refColumns = null;
    this.refOnDelete = null;
  }

  private Constraint(String name, String[] columns, int type, BClustered flag)
  {
    this.name = name;
    this.columns = columns;
    this.type = type;
    this.clustered = flag;
    this.refTable = null;
    this.refColumns = null;
    this.refOnDelete = null;
  }

  private Constraint(String name,
                     String[] columns,
                     String refTable,
                     String[] refColumns,
                     BOnDelete onDelete)
  {
    this.name = name;
    this.columns = columns;
    this.type = FOREIGN_KEY;
    this.clustered = BClustered.unspecified;
    this.refTable = refTable;
    this.refColumns = refColumns;
    this.refOnDelete = onDelete;
  }

  /**
   * The table name is used only by the clustering clause. For example, makePrimaryKey("pk_t", new
   * String[]{"a", "b"}) gives "CONSTRAINT pk_t PRIMARY KEY " followed by the clustering text, then
   * "(a, b)".
   */
  public String getDdl(RdbmsContext context,String tableName)
  {
    RdbmsDialect db = (RdbmsDialect)context;
    StringBuffer buf = new StringBuffer();
    buf.append("CONSTRAINT ").append(getName()).append(" ");
    switch (type)
    {
      case UNIQUE:
        buf.append("UNIQUE ");
        break;
      case PRIMARY_KEY:
        buf.append("PRIMARY KEY ");
        break;
      case FOREIGN_KEY:
        buf.append("FOREIGN KEY ");
        break;
      default:
        // The factories only ever set the three type constants, so this branch is reached only if
        // that changes.
        throw new IllegalStateException();
    }

    // dialect-specific clustering clause
    buf.append(CreateIndex.clusteredDdl(db,tableName,clustered));

    buf.append("(");
    // Joins the names with ", "; an empty array produces "()".
    for (int i=0; i<columns.length; ++i)
    {
      if (i > 0) buf.append(", ");
      buf.append(columns[i]);
    }
    buf.append(")");
    
    if (type == FOREIGN_KEY)
    {
      // A foreign key adds " REFERENCES ref (x, y) ON DELETE " and then the dialect's wording for
      // the ordinal, 0 for noAction or 1 for cascade.
      buf.append(" REFERENCES ").append(refTable).append(" ");
      buf.append("(");
      for (int i=0; i<refColumns.length; ++i)
      {
        if (i > 0) buf.append(", ");
        buf.append(refColumns[i]);
      }
      buf.append(")");

      buf.append(" ON DELETE ");
      buf.append(db.getOnDelete(refOnDelete.getOrdinal()));
    }
    
    return buf.toString();
  }
  
  public String getName() { return name; }
  public String[] getColumns() { return columns; }
  
  public int getConstraintType() { return type; }
  /**
   * Returns the BClustered value, not a boolean; it is unspecified unless a factory that takes a
   * flag was used.
   */
  public BClustered isClustered() { return clustered; }

  public String getRefTable() 
  {
    // Only foreign keys carry reference data; any other type throws UnsupportedOperationException
    // rather than returning null.
    if (type != FOREIGN_KEY) throw new UnsupportedOperationException();
    return refTable; 
  }
  
  public String[] getRefColumns() 
  {
    if (type != FOREIGN_KEY) throw new UnsupportedOperationException();
    return refColumns; 
  }
  
  public BOnDelete getRefOnDelete() 
  { 
    if (type != FOREIGN_KEY) throw new UnsupportedOperationException();
    return refOnDelete; 
  }
  
  private final String name;
  private final String[] columns;
  private final int type;
  private final BClustered clustered;
  private final String refTable;
  private final String[] refColumns;
  private final BOnDelete refOnDelete;

  /**
   * These values are what getConstraintType returns and what getDdl switches on.
   */
  public static final int UNIQUE = 0;
  public static final int PRIMARY_KEY = 1;
  public static final int FOREIGN_KEY = 2;

}

package com.tridium.bql;

import javax.baja.query.BExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSelect is the parts of a select query: the column paths, the extent (from clause) and the
 * predicate (where clause). A query made from a select with new SelectQuery(select) takes the
 * parts as they are then; where() changes the select, not queries made from it before.
 */
public class BSelect
  extends BObject
{
  public BSelect(String[] columns, BBqlExtent extent, BExpression predicate)
  {
    this.columns = columns.clone();
    // A null extent becomes an empty BBqlExtent, so extent is never null.
    this.extent = extent == null ? new BBqlExtent() : extent;
    this.predicate = predicate;
  }

  /**
   * Selects only slotPath, with the default extent and no where clause.
   */
  public BSelect() { this(new String[] { "slotPath" }, null, null); }

  public String[] getColumns() { return columns.clone(); }

  public BBqlExtent getExtent() { return extent; }

  public boolean hasPredicate() { return predicate != null; }

  /**
   * The where clause, or null when there is none.
   */
  public BPredicate getPredicate() { return predicate == null ? null : new BPredicate(predicate); }

  /**
   * Set (or with null clear) the where clause.
   */
  public void where(BExpression expr) { this.predicate = expr; }

  public boolean hasOrdering() { return ordering != null; }

  /**
   * The order by clause, or null when there is none.
   */
  public BOrdering getOrdering() { return ordering; }

  /**
   * Set (or with null clear) the order by clause.
   */
  public void orderBy(BOrdering ordering) { this.ordering = ordering; }

  /**
   * The select as BQL text.
   */
  public String toBql()
  {
    StringBuffer s = new StringBuffer("select ");
    for (int i=0; i<columns.length; ++i)
    {
      if (i > 0) s.append(", ");
      s.append(columns[i]);
    }
    // Clauses are appended in BQL order (from, where, order by), and each is left out when absent.
    if (!extent.isNull()) s.append(" from ").append(extent.getUnparsed());
    if (predicate != null) s.append(" where ").append(predicate.toText());
    if (ordering != null) s.append(" order by ").append(ordering.toBql());
    return s.toString();
  }

  public String toString() { return toBql(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSelect.class);

  private final String[] columns;
  private final BBqlExtent extent;
  /**
   * Not final, because where() and orderBy() replace them after construction.
   */
  private BExpression predicate;
  private BOrdering ordering;
}

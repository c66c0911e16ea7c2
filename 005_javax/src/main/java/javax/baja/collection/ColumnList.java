package javax.baja.collection;

/**
 * ColumnList is the ordered list of the columns of a table.
 */
public interface ColumnList
{
  /** Get the number of columns. */
  int size();

  /** Get a column by its ordinal position. */
  Column get(int index);

  /** Get a column by its name, or null if none has that name. */
  Column get(String name);

  /** Get the index of the column with the specified name, or -1. */
  int indexOf(String name);

  /** Get the columns as an array. */
  Column[] list();
}

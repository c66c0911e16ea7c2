package javax.baja.ui.text;

/**
 * Position is an immutable line and column location in a TextModel.
 * Both are zero based.
 */
public final class Position
  implements Comparable
{
  public Position(int line, int column)
  {
    this.line = line;
    this.column = column;
  }

  /**
   * Order by line, then by column.
   */
  public int compareTo(Object o)
  {
    Position p = (Position)o;
    // Comparing instead of subtracting keeps large values from overflowing the result.
    if (line != p.line) return line < p.line ? -1 : 1;
    if (column != p.column) return column < p.column ? -1 : 1;
    return 0;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof Position)) return false;
    Position p = (Position)o;
    return line == p.line && column == p.column;
  }

  public int hashCode()
  {
    // Equal positions always give equal hashes, as equals requires.
    return line * 31 + column;
  }

  public String toString()
  {
    return "(" + line + "," + column + ")";
  }

  public final int line;
  public final int column;
}
